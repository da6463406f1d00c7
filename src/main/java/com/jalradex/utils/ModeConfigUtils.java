/*
 * Works out where a mode configuration's files live on disk and manages the per-mode folders under
 * the application directory. Mode names are lower-cased with spaces removed, so "Mode A" maps to
 * folder "modea". Types whose isMultipleModelType is true keep their files in that folder, and
 * other types hand the lookup to ConfigFileUtils. Copying, creating, renaming and deleting a mode
 * folder all use the same name rule, so paths built here match the folders those methods make.
 * Copying also rewrites threshold tables so that rows tied to the source mode point to the new
 * mode.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.CSVThresholdTableSerializer;
import com.jalradex.IOUtils;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ThresholdTable;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModeConfigUtils {

    /**
     * Used only for info and warn messages when a folder is missing or a copy or rename fails.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ModeConfigUtils.class);

    // File helper methods
    private static File getModelConfigFile(ApplicationType appType, String modeCfgName,
                                           String subdir,
                                           String fileName, String fileExt,
                                           boolean useModelPrefixInFileName) {
        // A null name becomes empty, so rootDir is the application directory itself; "High Grade"
        // becomes "highgrade".
        String normalizedModeCfgName = modeCfgName != null ? modeCfgName.toLowerCase().replace(" ", "") : "";
        File rootDir = new File(MainFrame.getFullPathToAppDirectory(appType), normalizedModeCfgName);
        if (subdir != null && !subdir.isEmpty()) {
            rootDir = new File(rootDir, subdir);
        }
        // With mode "Mode A", file "thresholds" and prefixing on, this gives "modea_thresholds".
        // An empty mode name or prefixing off gives plain "thresholds". A null or empty file name
        // gives "", so only the extension is left.
        String baseFileName = (fileName != null && !fileName.isEmpty()) ?
                              (normalizedModeCfgName.isEmpty() ?
                               fileName :
                               (useModelPrefixInFileName ?
                                normalizedModeCfgName + "_" + fileName :
                                fileName)) :
                              "";

        // fileExt is appended as given, so callers pass the leading dot, as in ".csv".
        return new File(rootDir, baseFileName + fileExt);
    }
    
    private static File getModelConfigFile(ApplicationType appType, String modeCfgName,
                                           String subdir,
                                           String fileName, String fileExt) {
        // Defaults to prefixing the file name with the normalized mode name.
        return getModelConfigFile(appType, modeCfgName, subdir, fileName, fileExt, true);
    }

    private static String getModelConfigFileName(ApplicationType appType, String modeCfgName,
                                                 String subdir,
                                                 String fileName, String fileExt) {
        return getModelConfigFile(appType, modeCfgName, subdir, fileName, fileExt).getAbsolutePath();
    }

    /**
     * Multi-model types resolve inside the mode folder with no subdir; other types ignore the mode
     * name and let ConfigFileUtils build the path.
     */
    public static String getConfigFileName(ModeConfiguration modeCfg,
                                           String fileName, String fileExt) {
        ApplicationType appType = modeCfg.getType();
        return appType.isMultipleModelType() ?
               getModelConfigFileName(appType, modeCfg.getName(), null, fileName, fileExt) :
               ConfigFileUtils.getFullPathToConfigFile(appType, null, fileName, fileExt);
    }

    /**
     * Same choice as the overload above, but passes subdir through on both branches.
     */
    public static String getConfigFileName(ModeConfiguration modeCfg,
                                           String subdir, String fileName, String fileExt) {
        ApplicationType appType = modeCfg.getType();
        return appType.isMultipleModelType() ?
               getModelConfigFileName(appType, modeCfg.getName(), subdir, fileName, fileExt) :
               ConfigFileUtils.getFullPathToConfigFile(appType, subdir, fileName, fileExt);
    }

    /**
     * ************************************************************************
     * Returns the config file, inside the mode config directory for multiple model types,
     * otherwise in the app's config location.
     *
     ***************************************************************************
     */
    public static File getConfigFile(String modeCfgName,
                                     ApplicationType appType,
                                     String fileName, String fileExt) {
        // Takes the mode name and type directly, for callers that have no ModeConfiguration
        // object.
        return appType.isMultipleModelType() ?
               getModelConfigFile(appType, modeCfgName, null, fileName, fileExt) :
               new File(ConfigFileUtils.getFullPathToConfigFile(appType, null, fileName, fileExt));
    }

    public static File getConfigFile(ModeConfiguration modeCfg,
                                     String fileName, String fileExt) {
        ApplicationType appType = modeCfg.getType();
        return appType.isMultipleModelType() ?
               getModelConfigFile(appType, modeCfg.getName(), null, fileName, fileExt) :
               new File(ConfigFileUtils.getFullPathToConfigFile(appType, null, fileName, fileExt));
    }

    public static File getConfigFile(ModeConfiguration modeCfg,
                                     String subdir, String fileName, String fileExt) {
        ApplicationType appType = modeCfg.getType();
        return appType.isMultipleModelType() ?
               getModelConfigFile(appType, modeCfg.getName(), subdir, fileName, fileExt) :
               new File(ConfigFileUtils.getFullPathToConfigFile(appType, subdir, fileName, fileExt) );
    }

    // Specific config file methods    
    public static String getThresholdFileName(ModeConfiguration modeCfg) {
        // For a multi-model mode "Mode A" this gives
        // <appDir>/modea/thresholds/modea_thresholds.csv.
        return getConfigFileName(modeCfg, "thresholds", "thresholds", ".csv");
    }

    public static File getThresholdFile(ModeConfiguration modeCfg) {
        // File form of getThresholdFileName; both build the same path.
        return getConfigFile(modeCfg, "thresholds", "thresholds", ".csv");
    }


    /**
     * ************************************************************************
     * Create a new mode config directory like the one given
     ***************************************************************************
     */
    public static void copyModeConfigDirectory(ModeConfiguration sourceModeCfg,
                                               ModeConfiguration newModeCfg) {

        // A missing source or target does nothing, with no log message.
        if (sourceModeCfg == null || newModeCfg == null) {
            return;
        }
        // An empty source name leaves the application directory itself as the folder to copy from.
        String fileNameRoot = MainFrame.getFullPathToAppDirectory(sourceModeCfg.getType());
        if (!StringUtils.isEmptyString(sourceModeCfg.getName())) {
            fileNameRoot += File.separator + sourceModeCfg.getName().toLowerCase().replace(" ", "");
        }

        File sourceDir = new File(fileNameRoot);
        // The target name is always appended, normalized in the same way as the source name.
        File newDir = new File(MainFrame.getFullPathToAppDirectory(newModeCfg.getType())
                             + File.separator + newModeCfg.getName().toLowerCase().replace(" ",
                                                                                           ""));

        // Without a source directory, just create an empty one for the new mode config.
        if (!sourceDir.exists()) {
            LOGGER.info("no folder exists with the name {}", sourceModeCfg.getName());
            createModeConfigurationDirectory(newModeCfg);
        } else {
            try {
                // Any exception during the copy is logged. The fallback then creates the target
                // folder only if the copy had not already made it.
                copyModeCfgDirectory(sourceDir, newDir, sourceModeCfg.getName(), newModeCfg.getName());
            } catch (Exception e) {
                LOGGER.info("Error copying {} files to {}", sourceModeCfg.getName(),
                            newModeCfg.getName());
                createModeConfigurationDirectory(newModeCfg);
            }
        }
    }

    /**
     * Copies depth-first and passes every failure up to copyModeConfigDirectory, which decides the
     * fallback.
     */
    private static void copyModeCfgDirectory(File sourceDir, File destDir,
                                             String sourceCfgName,
                                             String newCfgName) throws Exception {
        // Made before listing, so even an empty source yields an existing target folder.
        destDir.mkdirs();
        // listFiles gives null when the path is not a readable folder; then nothing is copied.
        File[] sourceFiles = sourceDir.listFiles();
        if (sourceFiles != null) {
            for (File file : sourceFiles) {
                // Names containing "IM" keep their name unless they contain "_IM.cfg"; the
                // replacement matches the lower-cased, space-stripped source name case-sensitively.
                String destFileName = (file.getName().contains("IM") &&
                                       !file.getName().contains("_IM.cfg")) ?
                                      file.getName() :
                                      file.getName().replace(sourceCfgName.toLowerCase().replace(" ", ""),
                                                             newCfgName.toLowerCase().replace(" ", ""));
                // The target file name is computed the same way for folders, so subfolders named
                // after the source mode are renamed too.
                File destFile = new File(destDir, destFileName);
                
                if (file.isDirectory()) {
                    // Recursively copy subfolder of current directory
                    copyModeCfgDirectory(file, destFile, sourceCfgName, newCfgName);
                } else {
                    // The raw copy happens first, and the threshold rewrite below edits only the
                    // copy, which leaves the source table untouched.
                    IOUtils.copyFile(file, destFile);
                    // Replace calibration bases in the thresholds that refer to the source mode
                    if (file.getName().contains("thresholds")) {
                        CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
                        // The copied file is read as a V2 threshold file; if no table comes back,
                        // the copy stays as it was.
                        serializer.readFromV2File(destFile);

                        ThresholdTable table = serializer.getThresholdTable();
                        if (table != null) {
                            // Column 0 holds the calibration base. It is compared exactly with the
                            // unnormalized source name, so a "Mode A" row becomes "Mode B" but a
                            // "modea" row is left alone.
                            for (int i = 0; i < table.getTable().rows(); i++) {
                                String calibrationBase = (String)table.getTable().getObject(i, 0);
                                if (sourceCfgName.equals(calibrationBase)) {
                                    table.getTable().setObject(i, 0, newCfgName);
                                }
                            }
                            // Overwrites the copied file with the updated table.
                            serializer.writeV2Format(table, destFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the mode folder and its thresholds subfolder, but only when the mode folder does not
     * exist yet; an existing folder is left as it is.
     */
    public static void createModeConfigurationDirectory(ModeConfiguration modeCfg) {
        String fileNameRoot = MainFrame.getFullPathToAppDirectory(modeCfg.getType());
        String modeCfgName = modeCfg.getName();
        // A null or empty name makes the check apply to the application directory itself.
        if (modeCfgName != null && !modeCfgName.isEmpty()) {
            String normalizedFolderName = modeCfgName.toLowerCase().replace(" ", "");
            fileNameRoot += File.separator + normalizedFolderName;
        }
        File file = new File(fileNameRoot);

        if (!file.exists()) {
            file.mkdirs();
            //lets create the thresholds directory too
            File thresholdDir = new File(ModeConfigUtils.getThresholdFileName(modeCfg)).
                    getParentFile();
            thresholdDir.mkdirs();
        }
    }

    /* Rename the mode config directory to the new name provided,*/
    /*or delete it when no new name is given*/
    public static void renameOrDeleteModeConfigurationDirectory(ApplicationType appType,
                                                                String oldModeCfgName,
                                                                String newModeCfgName) {
        // Builds the old folder path with the same name rule that created it.
        String fileNameRoot = MainFrame.getFullPathToAppDirectory(appType);
        if (oldModeCfgName != null && !oldModeCfgName.isEmpty()) {
            String normalizedModeCfgName = oldModeCfgName.toLowerCase().replace(" ", "");
            fileNameRoot += File.separator + normalizedModeCfgName;
        }
        File file = new File(fileNameRoot);

        // A missing old folder is only logged; nothing is renamed or deleted.
        if (!file.exists()) {
            LOGGER.info("no folder exists with the name {}", oldModeCfgName);
            return;
        }

        // Only null means delete, so an empty new name still takes the rename branch.
        if (newModeCfgName == null) {
            deleteDirectory(file);
        } else {
            String normalizedModeCfgName = newModeCfgName.toLowerCase().replace(" ", "");
            File fileRenamed = new File(MainFrame.getFullPathToAppDirectory(appType) +
                                                File.separator + normalizedModeCfgName);
            // renameTo reports failure by returning false, which leads to a warning and a dialog
            // for the user.
            if (!file.renameTo(fileRenamed)) {
                LOGGER.warn("could not rename folder {} to {}", oldModeCfgName, newModeCfgName);
                MainFrame.showMessageDialog("Could not rename folder " + file + " to " + fileRenamed);
            }
        }
    }

    /* Deletes a directory together with all files and subdirectories within it */
    private static boolean deleteDirectory(File directoryToBeDeleted) {
        // Children are removed before their parent because File.delete fails on a non-empty
        // folder; for a plain file listFiles gives null, which ends the recursion.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        // Results for children are ignored; only the top folder's delete result is returned.
        return directoryToBeDeleted.delete();
    }    
    
    public static ModeConfiguration getModeConfig(ApplicationType appType, String modelName) {
        // A null type or name returns null without querying the database.
        if (appType == null || modelName == null) {
            return null;
        } else {
            // An empty model name falls back to the type's enum name as the configuration name.
            String configName = !StringUtils.isEmptyString(modelName) ?
                                modelName : appType.name();
            return SqliteDbObjLoader.getInstance().getModeConfiguration(appType, configName);
        }
    }

    public static NGXModel getModeConfigModel(ModeConfiguration modeConfig, String baseName) {
        NGXModel ngxModel = null;
        // A null config or an empty model collection yields null.
        Collection<NGXModel> models = modeConfig != null ? modeConfig.getModels() : null;
        if (models != null && !models.isEmpty()) {
            for (NGXModel model : models) {
                // Returns the first exact name match, or null if none matches.
                if (model.getName().equals(baseName)) {
                    ngxModel = model;
                    break;
                }
            }
        }
        return ngxModel;
    }


    /**
     * ************************************************************************
     * Finds The ThresHoldTable file
     ***************************************************************************
     */
    public static String getThresholdFileNameWithDefaultPath(ApplicationType appType, String modeCfgName) {
        // Unlike getThresholdFile, this always uses <appDir>/thresholds and never the mode folder.
        File appTypeDir = new File(BaseFrame.getFullPathToAppDirectory(appType));
        String normalizedModeCfgName = modeCfgName != null ? modeCfgName.toLowerCase().replace(" ",
                                                                                               "") : "";
        // "Mode A" gives "modea_thresholds.csv"; a null or empty name uses the type's directory
        // name instead.
        String baseFileName = !normalizedModeCfgName.isEmpty() ?
                              normalizedModeCfgName + "_thresholds" :
                              appType.getDirName() + "_thresholds";

        File parentDir = new File(appTypeDir, "thresholds");
        File fullPath = new File(parentDir, baseFileName + ".csv");
        return fullPath.getAbsolutePath();
    }
}
