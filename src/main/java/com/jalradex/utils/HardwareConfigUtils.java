/*
 * Loads the hardware configuration from hardware.cfg in the global config folder and answers
 * feature and analyzer questions from it. getHardwareConfig creates the CacheJSONFile on first use
 * and keeps it in a static field. Every query method calls getHardwareConfig again.
 * clearHardwareConfig drops the field, so the next call builds a new one.
 */
package com.jalradex.utils;

import com.jalradex.BaseFrame;
import com.jalradex.CacheJSONFile;
import com.jalradex.CollectionUtil;
import com.jalradex.StringUtils;
import com.jalradex.licensekey.XHardwareConfig;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareConfigUtils
{
    private static final String TUNGSTEN_ANODE_SUFFIX = "W";
    private final static Logger LOGGER = LoggerFactory.getLogger(BaseFrame.class);
    
    private static CacheJSONFile<XHardwareConfig> mXHardwareConfig;
    
    public static XHardwareConfig getHardwareConfig()
    {
        if(mXHardwareConfig == null)
        {
            mXHardwareConfig = new CacheJSONFile<XHardwareConfig>(new File(BaseFrame.getFullPathToGlobalConfigFile("hardware.cfg")));
        }
        
        XHardwareConfig hardwareConfig = null;
        try
        {
            // A load failure is logged and gives null, which the methods below treat as having no
            // config.
            hardwareConfig = mXHardwareConfig.load(XHardwareConfig.class);
        }
        catch (IOException ex)
        {
            LOGGER.error("ERROR: Could not load " + mXHardwareConfig.toString());
            return null;
        }
        return hardwareConfig;
    }

    /**
     * Returns true when no config can be loaded; otherwise it returns the result of checking
     * enabledFeatures for "multipleBeamSupportEnabled".
     */
    public static boolean isMultiBeamSupported()
    {
        final XHardwareConfig hardwareConfig = HardwareConfigUtils.getHardwareConfig();
        if (hardwareConfig != null)
        {
            return CollectionUtil.contains(hardwareConfig.enabledFeatures, "multipleBeamSupportEnabled");
        }
        return true;
    }
    
    /**
     * True only when the analyzer type ends in "W". A missing config, or a type that StringUtils
     * finds empty, gives false.
     */
    public static boolean isTungstenAnode()
    {
        boolean retValue = false;
        final String analyzerType = HardwareConfigUtils.getAnalyzerType();
        if (!StringUtils.isEmptyString(analyzerType))
        {
            retValue = analyzerType.endsWith(TUNGSTEN_ANODE_SUFFIX);
        }
        return retValue;
    }

    public static String getAnalyzerType()
    {
        String ret = null;
        final XHardwareConfig hardwareConfig = HardwareConfigUtils.getHardwareConfig();
        if (hardwareConfig != null)
        {
            ret = hardwareConfig.analyzerType;
        }
        return ret;
    }
    
    public static void clearHardwareConfig()
    {
        mXHardwareConfig = null;
    }

}
