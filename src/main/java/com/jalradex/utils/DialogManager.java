/*
 * Hands out modal dialogs carrying the jalradex_icon.png image, and tears them down by clearing
 * content and disposing.
 */
package com.jalradex.utils;

import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

public final class DialogManager
{

	public static JDialog borrowAModalDialog()
	{
		JDialog dialog = new JDialog();	
		dialog.setModal(true);
		// An IOException while reading the icon is swallowed, so the dialog is still returned,
		// just without the icon.
		try{
			URL url = ClassLoader.getSystemResource("jalradex_icon.png");
			dialog.setIconImage(ImageIO.read(url));
		}catch(IOException e){
			
		}
		
		return dialog;
	}
	
	public static void returnsADialog(JDialog dialog)
	{
		dialog.getContentPane().removeAll();
		dialog.dispose();
	}
	
}
