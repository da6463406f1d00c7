/*
 * Lists the files of a "tutorials" folder beside the application's code location in a combo box
 * and opens the selected file with the desktop's default application. onDisplay rebuilds the list
 * each time it is called. The Open button hands the selection to displayTutorial, which reports
 * problems through MainFrame dialogs.
 */
package com.jalradex.view.Tutorial;

import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.common.FileComboModelRenderer;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.view.DisplayInterface;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialsPanel extends JPanel implements DisplayInterface{
	
	private static final Logger logger = LoggerFactory.getLogger(TutorialsPanel.class);
	private PBComboBox<File> mPDFCombo;
	private final DefaultComboBoxModel<File> mPDFComboModel = new DefaultComboBoxModel<File>();
	private PBButton mOpenButton;

	public TutorialsPanel() {
        PBLabel label = new PBLabel("Tutorials:");
		mPDFCombo = new PBComboBox<File>(mPDFComboModel);
		mPDFCombo.setRenderer(new FileComboModelRenderer("-- Select A Tutorial --"));
		mOpenButton = new PBButton("Open");
		mOpenButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				File pdf = (File) mPDFCombo.getSelectedItem();
				// The selection is null when the list is empty or nothing has been chosen; the
				// click then does nothing.
				if(pdf != null){
					displayTutorial(pdf);
				}
			}
		});
		
		setLayout(new MigLayout("fillx"));
        add(label, "split");
		add(mPDFCombo, "W 300:300:300, H 30:30:30");
		add(mOpenButton, "H 30:30:30");
	}
	
	private void displayTutorial(File tutorial){
		
	       // Desktop support is missing on some platforms, such as headless ones, and the user
	       // gets a dialog instead.
	       if(Desktop.isDesktopSupported())
	        {
	            try
	            {	
	            	if(tutorial != null){
	            		// Errors from open, such as an IOException when no application is
	            		// associated with the file type, land in the catch below.
	            		Desktop.getDesktop().open(tutorial);
	            	}else{
	            		logger.error("Failed to load: "+tutorial.getName());
	            		MainFrame.showMessageDialog("Failed to load: "+tutorial.getName());
	            	}
	            	
	            }catch (Exception ex){
	                logger.error("", ex);
	                MainFrame.showMessageDialog("Fail to open PDF viewer.");
	            }
	        }
	        else
	        {
                MainFrame.showMessageDialog("No PDF viewer found in your computer.");
	        }
	}



	@Override
	public void onDisplay() {
		// Clearing first keeps repeated displays from duplicating entries.
		mPDFComboModel.removeAllElements();
		
		File jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		// Example: the code source /opt/app/app.jar gives the parent /opt/app.
		String path = jarFile.getParent();
		// The code-source URL path keeps percent escapes such as %20. They are decoded here.
		try {
			// URLDecoder turns '+' into a space, so a literal '+' is escaped first to keep it in
			// the folder name.
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		}
		File tutorialDir = new File(path, "tutorials");
		

		// When the folder is missing, the list stays empty and only a log line is written.
		if (tutorialDir != null && tutorialDir.isDirectory()) {
			// Every entry is added, including subfolders and non-PDF files, in the order listFiles
			// returns them.
			for(File file : tutorialDir.listFiles()){
				mPDFComboModel.addElement(file);
			}
		} else {
			logger.info("************ failed to create folder");
		}
	}



	@Override
	public void onHide() {
		//do nothing
		
	}

}
