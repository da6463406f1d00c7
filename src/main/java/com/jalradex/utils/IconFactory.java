/*
 * Builds SVG icons at a given size from classpath resources; the constants hold the resource
 * paths.
 */
package com.jalradex.utils;

import com.jalradex.common.SVGIcon;

import java.net.URL;

import org.apache.batik.transcoder.TranscoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconFactory 
{
	private static final Logger logger = LoggerFactory.getLogger(IconFactory.class.getSimpleName());
	
	// Icon keys
	public static final String BLUE_WARNING_ICON_PATH = "/icons/svg/blue_warning_triangle.svg";
	public static final String ZOOM_IN_ICON_PATH = "/open-iconic/svg/zoom-in.svg";
	public static final String UNDO_ICON_PATH = "/open-iconic/svg/action-undo.svg";
	public static final String DATA_TRANSFER_DOWNLOAD_ICON_PATH = "/open-iconic/svg/data-transfer-download.svg";
	public static final String DATA_TRANSFER_UPLOAD_ICON_PATH = "/open-iconic/svg/data-transfer-upload.svg";
	public static final String GEAR_ICON_PATH = "/icons/svg/gear.svg";
	
	/**
	 * A TranscoderException is printed, and the method then returns a null icon.
	 */
	public static SVGIcon createIcon(URL url, int width, int height)
	{
		SVGIcon icon = null;
		try
		{
			icon = new SVGIcon(url.toString(), width, height);
		} catch (TranscoderException e)
		{
			e.printStackTrace();
		}
		
		return icon;
	}
	
	/**
	 * Class.getResource resolves a path starting with "/" from the classpath root. A missing
	 * resource is logged at info level and gives null, so callers must handle a null icon from
	 * either overload.
	 */
	public static SVGIcon createIcon(String path, int width, int height)
	{
		URL resource = IconFactory.class.getResource(path);
		if (resource != null)
		{
			return createIcon(resource, width, height);
		}
		else
		{
			logger.info("Error finding or opening resource at {} returning blank icon", path);
		}
		return null;
	}
}
