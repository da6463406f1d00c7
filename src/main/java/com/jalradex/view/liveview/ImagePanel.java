/*
 * Displays one image, scaled to fit and centred, and offers a right-click menu that saves it as a
 * PNG. Callers set the image from raw bytes or a BufferedImage. setImage stores it and repaints,
 * and paintComponent sizes it through getScaledDimension. The popup's menu item passes the current
 * image to exportImage, which asks the user for a target file and writes the image there.
 */
package com.jalradex.view.liveview;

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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePanel extends JPanel
{
    private static final Logger logger = LoggerFactory.getLogger(ImagePanel.class);
    private BufferedImage mImage;
    private JPopupMenu mPopupMenu;
    /**
     * The listener reads mImage at click time, so it saves whichever image is showing when the
     * item is chosen.
     */
    private JMenuItem mMenuItemSaveImage = new JMenuItem("Save Image");

    public ImagePanel()
    {
        mMenuItemSaveImage.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
            	exportImage(mImage);
            }
        });

        mPopupMenu = new JPopupMenu();
        mPopupMenu.add(mMenuItemSaveImage);

        addMouseListener(new MouseAdapter()
        {
            // The popup trigger is checked on both press and release because platforms differ on
            // which event carries it; a plain press hides a menu that is already open.
            @Override
            public void mousePressed(MouseEvent e)
            {
                super.mousePressed(e);
                if (e.isPopupTrigger())
                {
                    mPopupMenu.show(ImagePanel.this, e.getX(), e.getY());
                }
                else
                {
                    mPopupMenu.setVisible(false);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                super.mouseReleased(e);
                if (e.isPopupTrigger())
                {
                    mPopupMenu.show(ImagePanel.this, e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * ImageIO.read returns null for bytes it cannot decode, which leaves the panel showing "No
     * image"; stream errors propagate as IOException.
     */
    public void setImage(byte[] bytes) throws IOException
    {
        InputStream in = new ByteArrayInputStream(bytes);
        BufferedImage bufferedImage = ImageIO.read(in);
        setImage(bufferedImage);
    }

    public void setImage(BufferedImage image)
    {
        mImage = image;
        // Revalidating and repainting together make the new image appear immediately, not at the
        // next unrelated repaint.
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (mImage != null)
        {
            int windowW = getWidth();
            int windowH = getHeight();
            int imageW = mImage.getWidth();
            int imageH = mImage.getHeight();

            Dimension newDimension = getScaledDimension(new Dimension(imageW, imageH), new Dimension(windowW, windowH));
            imageW = (int) newDimension.getWidth();
            imageH = (int) newDimension.getHeight();

            // Centres the scaled image: in a 400x400 panel, a 400x300 image is drawn at x 0, y 50.
            int x = (windowW - imageW) / 2;
            int y = (windowH - imageH) / 2;
            g.drawImage(mImage, x, y, imageW, imageH, this);
        }
        else
        {
            g.drawString("No image", 0, getHeight() / 2);
        }


    }

    /**
     * Scales imgSize so that its longer side equals the same side of boundary, keeping the aspect
     * ratio; a square image takes the height branch. For example, 800x600 into 400x400 gives
     * 400x300, and 600x800 gives 300x400. The int cast drops fractional pixels.
     */
    private Dimension getScaledDimension(Dimension imgSize, Dimension boundary)
    {

        Dimension retval = new Dimension();

        if (imgSize.width > imgSize.height)
        {
            retval.width = boundary.width;
            retval.height = (int) (retval.width * ((double) imgSize.height / imgSize.width));
        }
        else
        {
            retval.height = boundary.height;
            retval.width = (int) (retval.height * ((double) imgSize.width / imgSize.height));
        }

        return retval;
    }

    /**
     * Shows a message and stops when image is null. Otherwise it lets the user pick a file, preset
     * to AnalyzerScreenShot.png, and writes PNG data to it whatever extension the chosen name has.
     */
    public void exportImage(BufferedImage image)
    {
        if (image == null)
        {
            MainFrame.showMessageDialog("No image to export.");
            return;
        }
        String saveAsName = "AnalyzerScreenShot.png";

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Output Directory");
        chooser.setSelectedFile(new File(saveAsName));

        int retval = chooser.showDialog(ImagePanel.this, "Select");
        if (retval != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        // The chosen file's path goes into the shared configuration before the write, so it is
        // recorded even if saving fails.
        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
        File filename = chooser.getSelectedFile();
        try
        {
            ImageIO.write(image, "png", filename);
            MainFrame.showMessageDialog("Image saved.");
        }
        catch (IOException e)
        {
            MainFrame.showMessageDialog("Image save failed");
            logger.error("Image save failed.", e);
        }
    }
}
