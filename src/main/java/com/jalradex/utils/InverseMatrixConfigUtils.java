/*
 * Reads and writes the inverse matrix config, a JSON file that ModeConfigUtils names for a mode
 * from "IM" and ".cfg", and counts its matrix files per beam. getAbsoluteConfigIndex builds on
 * getNumConfigForBeam, which rereads the file through getGenericIMConfig on every call. The two
 * support checks list which application types use the V1 and which the V2 format.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.common.GenericIMConfig;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ModeConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

public class InverseMatrixConfigUtils
{
	/**
	 * A null mode or a missing file gives null silently. An empty file, for which Gson returns
	 * null, or a parse error also gives null, but only after showing a dialog.
	 */
	public static GenericIMConfig getGenericIMConfig(ModeConfiguration modeCfg)
	{
		GenericIMConfig imConfig = null;
		if(modeCfg != null){
			final File imConfigFile = ModeConfigUtils.getConfigFile(modeCfg, "IM", ".cfg");
			if (imConfigFile.exists()){
				try (Reader br = new FileReader(imConfigFile))
				{
					Gson gson = new Gson();
					imConfig = gson.fromJson(br, GenericIMConfig.class);
					if (imConfig == null)
					{
						MainFrame.showMessageDialog("Error reading IM config file. Please check file: " + imConfigFile.getAbsolutePath());
					}
				}catch (Exception e) {
					MainFrame.showMessageDialog("Error reading IM config file. Please check file : " + imConfigFile.getAbsolutePath() + " version or syntax");
					imConfig = null;
				}
			}
		}
		return imConfig;
	}
	
	/**
	 * A null config writes nothing. Write errors are printed and also show a dialog.
	 */
	public static void saveIMConfig(ModeConfiguration modeCfg,GenericIMConfig genericIMConfig){
		if (genericIMConfig != null){
			final File imConfigFile = ModeConfigUtils.getConfigFile(modeCfg, "IM", ".cfg");
			try (FileWriter fileWriter = new FileWriter(imConfigFile)) {
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				gson.toJson(genericIMConfig, fileWriter);
			} catch (IOException e) {
				e.printStackTrace();
				MainFrame.showMessageDialog("Error writing IM config file. Please check file: " + imConfigFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Beam indexes 0 to 2 map to the beam1 to beam3 lists, and any other index gives 0. Without a
	 * readable config the beam index itself is returned, so beam 2 counts as 2 configs.
	 */
	public static int getNumConfigForBeam(ModeConfiguration modeCfg, int beamIndex){
		int ret = beamIndex;
		GenericIMConfig imConfig = getGenericIMConfig(modeCfg);
		if (imConfig != null){
			switch (beamIndex) {
			case 0:
				ret = imConfig.inverse_matrix_file_beam1.size();
				break;
			case 1:
				ret = imConfig.inverse_matrix_file_beam2.size();
				break;
			case 2:
				ret = imConfig.inverse_matrix_file_beam3.size();
				break;
			default:
				ret=0;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * The two lists share no type, and a type in neither list gets false from both checks.
	 */
	public static boolean supportsV1Imd(ApplicationType appType){
		return appType == ApplicationType.Empirical || appType == ApplicationType.Soil || appType == ApplicationType.DetectOre || appType == ApplicationType.RohsPolymer || appType == ApplicationType.Water;
	}
	
	public static boolean supportsV2Imd(ApplicationType appType){
		return appType == ApplicationType.Alloy ||
	               appType == ApplicationType.Aluminum ||
	               appType == ApplicationType.PreciousMetals ||
	               appType == ApplicationType.RohsAlloy ||
	               appType == ApplicationType.Residuals ||
	               appType == ApplicationType.SulfidicCorrosion ||
	               appType == ApplicationType.Turnings ||
	               appType == ApplicationType.Mining ||
	               appType == ApplicationType.Geochem ||
	               appType == ApplicationType.CarCats;
	}
	
	/**
	 * Adds the config counts of all earlier beams to configIndex: with 3 configs on beam 0 and 2
	 * on beam 1, beam 2 with configIndex 1 gives 3 + 2 + 1 = 6. A beam index at or past the number
	 * of beam settings gives 0.
	 */
	public static int getAbsoluteConfigIndex(ModeConfiguration modeCfg, int beamIndex, int configIndex){
		int absoluteConfigIndex = 0;
		if (modeCfg != null){
			Collection<BeamSettings> beamSettings = modeCfg.getBeamSettings();
			if (beamSettings != null){
				int numBeams = beamSettings.size();
				if (beamIndex < numBeams){
					for (int i=0;i<beamIndex;i++){
						absoluteConfigIndex += getNumConfigForBeam(modeCfg, i);
					}
					absoluteConfigIndex += configIndex;
				}
			}
		}
		return absoluteConfigIndex;
	} 
}
