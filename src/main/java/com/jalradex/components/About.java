/*
 * Builds a panel with version and build-date labels on one row and a 640x480 splash image below,
 * then fills the labels from a bundled version.json. The constructor lays out both parts with the
 * placeholder text "unknown". doInitializeData must be called afterwards: it hands a
 * BackgroundTask to BackgroundTask.runBackgroundTask. The task's onBackground parses the JSON into
 * its own fields, and onAfter copies those strings into the labels and logs them.
 */
package com.jalradex.components;

import com.google.gson.stream.JsonReader;
import com.jalradex.utils.BackgroundTask;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class About extends JPanel
{
    private final Logger mLogger = LoggerFactory.getLogger(About.class);
    /**
     * Loaded once in the constructor and read on every repaint by the right-hand panel's
     * paintComponent override.
     */
    private Image mSplashImg;
    private final PBLabel mVersionInfo;
    private final PBLabel mTimeStamp;

    public About()
    {
        setLayout(new MigLayout());

        JPanel leftPanel = new JPanel(new MigLayout());

        PBLabel versionLabel = new PBLabel("<HTML><BOLD>Version:</BOLD></HTML>");
        mVersionInfo = new PBLabel("unknown");

        PBLabel dateLabel = new PBLabel("<HTML><BOLD>Date:</BOLD></HTML>");
        mTimeStamp = new PBLabel("unknown");

        leftPanel.add(versionLabel, "cell 0 0");
        leftPanel.add(mVersionInfo, "cell 1 0, pushx");

        leftPanel.add(dateLabel, "cell 0 1");
        leftPanel.add(mTimeStamp, "cell 1 1, pushx");

        // The image comes from a classpath resource, so it must be packaged under /images in the
        // built jar.
        mSplashImg = new ImageIcon(getClass().getResource("/images/splash.png")).getImage();

        JPanel rightPanel = new JPanel(new MigLayout())
        {
            @Override
            public void paintComponent(Graphics g)
            {
                // Draws the image unscaled at the top-left corner, so the 640x480 preferred size,
                // not the image size, decides the space the layout gives it.
                g.drawImage(mSplashImg, 0, 0,  null);
            }
        };
        rightPanel.setPreferredSize(new Dimension(640, 480));

        // "wrap" ends the first row, which puts the splash panel on its own row under the label
        // panel.
        add(leftPanel, "wrap");
        add(rightPanel, "");
    }


    public void doInitializeData()
    {
        BackgroundTask.runBackgroundTask(new BackgroundTask()
        {

            // Filled by onBackground and read by onAfter; a value stays null when its key is
            // absent or the read fails, and the label then shows no text.
            String mVersion;
            int mCode;
            String mBuilt;

            @Override
            public void onBefore()
            {

                super.onBefore();
            }

            @Override
            public void onBackground()
            {

                JsonReader reader = null;
                try
                {

                    InputStream in = About.class
                            .getResourceAsStream("/version.json");
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            in));

                    reader = new JsonReader(br);
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        String name = reader.nextName();
                        // Keys are matched ignoring case, and any other key is passed to skipValue
                        // so that nested objects or arrays are consumed whole and the loop stays
                        // aligned on names.
                        if (name.equalsIgnoreCase("versionNumber"))
                        {
                            mVersion = reader.nextString();
                        }
                        else if (name.equalsIgnoreCase("buildDate"))
                        {
                            mBuilt = reader.nextString();
                        }
                        else
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                }
                catch (FileNotFoundException e)
                {
                    mLogger.error(e.getMessage());
                }
                catch (IOException e)
                {
                    mLogger.error(e.getMessage());
                }
                finally
                {
                    // Closing the JsonReader also closes the wrapped reader and stream, and a
                    // failure while closing is ignored because the values were already read.
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
                
            }

            @Override
            public void onAfter()
            {
                mVersionInfo.setText(mVersion);
                mTimeStamp.setText(mBuilt);
                mLogger.info("Profile Builder Version: " + mVersion + "  Built: " + mBuilt);
            }

        });
    }

}
