/*
 * Shows a test image viewer: a 400x400 ImagePanel above a Test button. Each click loads the next
 * of five numbered JPG files from a TestImages folder in the user's home directory and passes the
 * result to the panel.
 */
package com.jalradex.view.liveview;

import com.jalradex.components.PBButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzerViewPanel extends JPanel
{
    private static final Logger logger = LoggerFactory.getLogger(AnalyzerViewPanel.class);
    private ImagePanel mImagePanel;
    private PBButton mTestButton;
    /**
     * Number of the next test file to load; doTest resets it to 1 when it passes 5, before using
     * it.
     */
    private int index = 1;
    public AnalyzerViewPanel()
    {
        setLayout(new MigLayout("fill"));
        mImagePanel = new ImagePanel();
        mTestButton = new PBButton("Test");
        mTestButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                doTest();

            }
        });
        add(mImagePanel, "w 400, h 400, align center, wrap");

        add(mTestButton, "");
    }

    private void doTest()
    {
        BufferedImage image = null;

        // Wraps the cycle: after 5.JPG is loaded, index becomes 6, so the next click resets it and
        // loads 1.JPG again.
        if(index > 5)
            index = 1;

        try
        {

            String usrProfile = System.getProperty("user.home");

            // For example, home /home/u and index 3 give /home/u/TestImages/3.JPG on Unix.
            String fileName = String.format("%s%sTestImages%s%d.JPG", usrProfile, File.separator, File.separator, index);

            // Advanced before the read, so a missing or unreadable file is skipped on the next
            // click instead of retried.
            index++;

            image =  ImageIO.read(new File(fileName));
        }
        catch (IOException ex)
        {
            logger.error("error", ex);
        }

        // On an IOException, image stays null and the panel draws "No image"; ImageIO.read also
        // returns null when no reader accepts the file.
        mImagePanel.setImage(image);
    }

}
