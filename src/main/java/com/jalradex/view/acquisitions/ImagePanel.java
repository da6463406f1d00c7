/*
 * Displays one image scaled to fit the panel, with its aspect ratio kept and centred, and offers a
 * right-click menu to save it as a PNG. An image arrives either as encoded bytes decoded through
 * ImageIO or as a BufferedImage. Either way it replaces the stored image and triggers a repaint.
 * Until an image is present, painting shows a waiting message instead. The save action exports
 * whatever image is stored at the moment of the click.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.MainFrame;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(ImagePanel.class);

	/**
	 * Null until setImage supplies an image, and also when decoding finds no suitable reader;
	 * paintComponent and exportImage both handle null.
	 */
	private BufferedImage mImage;
    private JPopupMenu mPopupMenu;
    private JMenuItem mMenuItemSaveImage = new JMenuItem("Save Image");
    
    public ImagePanel() {
        super();
        
        mMenuItemSaveImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportImage(mImage);
			}
		});
        
        mPopupMenu = new JPopupMenu();
        mPopupMenu.add(mMenuItemSaveImage);
        addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);	
				// Popup triggers are checked on both press and release because platforms differ in
				// which of the two events carries the trigger.
				if (e.isPopupTrigger()) {
					showSaveImagePopup(true, e.getX(), e.getY());
				}
			}	
			
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				if (e.isPopupTrigger()) {
					showSaveImagePopup(true, e.getX(), e.getY());
				}
			}
			
			public void mouseClicked(MouseEvent e) {
				super.mousePressed(e);
				// Any click other than the right button hides the menu.
				if (e.getButton() != MouseEvent.BUTTON3) {
					showSaveImagePopup(false, e.getX(), e.getY());
				}
			}
		});
    }
    
    private void showSaveImagePopup(boolean isPopupTrigger, int x, int y) {
    	if (isPopupTrigger) {
    		mPopupMenu.show(this, x, y);
    	}
    	else {
    		mPopupMenu.setVisible(false);
    	}
    }
    
    
    public void setImage(byte[] bytes) throws IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        // ImageIO.read returns null when no reader accepts the bytes, which leaves the panel
        // showing the waiting text; a read failure reaches the caller as IOException.
        BufferedImage bufferedImage = ImageIO.read(in);
        setImage(bufferedImage);
    }
    
    public void setImage(BufferedImage image) {
        mImage = image;
        revalidate();
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
        
    	if (mImage != null) {
    		int windowW = getWidth();
    		int windowH = getHeight();
    		
    		int imageW = mImage.getWidth();
    		int imageH = mImage.getHeight();
    		
    		// Fits the image inside the panel through getScaledDimension. The offsets below then
    		// split the leftover space evenly: a 600x300 fit in a 600x500 panel is drawn at y =
    		// 100.
    		Dimension newDimension = getScaledDimension(new Dimension(imageW, imageH), new Dimension(windowW, windowH));
    		imageW = (int)newDimension.getWidth();
    		imageH = (int)newDimension.getHeight();
    	
    		int x = (windowW - imageW) / 2;
        	int y = (windowH - imageH) / 2;
        	
        	g.drawImage(mImage, x, y, imageW, imageH, this);
    	}
    	else {
    		// With no image yet, a text placeholder is drawn at the vertical middle of the left
    		// edge.
    		g.drawString("Fetching image ...", 0, getHeight()/2);
    	}
    }
    
    // Get scaling dimension
    private Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {
        Dimension retval = new Dimension();
        // The image is fitted inside the boundary and the aspect ratio is kept: the width is
        // matched when the image is relatively wider than the boundary, otherwise the height. For
        // example, 800x400 into 600x500 gives 600x300, and 800x700 into 600x300 gives 342x300.
        if ((long) boundary.width * imgSize.height <= (long) boundary.height * imgSize.width) {
        	retval.width = boundary.width;
        	retval.height = (int) (retval.width * ((double)imgSize.height / imgSize.width));
        }
        else {
        	retval.height = boundary.height;
        	retval.width = (int) (retval.height * ((double)imgSize.width / imgSize.height));
        }
        return retval;
    }
    
    public void exportImage(BufferedImage image) {
    	if(image == null) {
            JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "No image to export.");
            return;
        }
        // The chooser opens with this name preselected; whatever file the user approves is the one
        // written.
        String saveAsName = "AnalyzerScreenShot.png";
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Output Directory");
        chooser.setSelectedFile(new File(saveAsName));        
        int retval = chooser.showDialog(this, "Select"); 
        
        if(retval != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The chosen file's path is recorded in the shared configuration before the write is
        // attempted.
        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
        File filename = chooser.getSelectedFile(); 
          
        try {
			// Always PNG encoding, whatever extension the chosen name has.
			ImageIO.write(image, "png", filename);
            JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Image saved.");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Image save failed");
			logger.error("Image save failed.", e);
		}
    }
}
