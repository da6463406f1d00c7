/*
 * Shows analyzers found on the network as a scrollable list of rows keyed by instrument serial,
 * and passes the address of the row the user picks to a registered callback. Discovery responses
 * reach onDiscovery, which on the Swing thread either refreshes an existing row's timestamp or
 * adds a row and rebuilds the list. Between startDiscovery and stopDiscovery two single-thread
 * schedulers run: one drops rows not updated for over ten seconds and rebuilds the list, and the
 * other pings every address a row holds, refreshing its timestamp on each reply. The serial-to-row
 * map is shared by the Swing thread and both schedulers, so each read or write below holds its
 * lock, and the scheduled tasks work on copies.
 */
package com.jalradex.view.analyzerdiscovery;

import com.jalradex.BaseFrame;
import com.jalradex.components.AvailableAnalyzerPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.NetworkDiscoveryPacket;
import com.jalradex.http.discovery.NetworkDiscoveryServer;
import com.jalradex.utils.AnalyzerPinger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzerDiscoveryPanel extends JPanel implements AvailableAnalyzerPanel.AvailableAnalyzerPanelCallback, NetworkDiscoveryServer.Callback {

    static Logger logger = LoggerFactory.getLogger(AnalyzerDiscoveryPanel.class);

    private PBLabel mChooseAnalyzerLabel;
    private PBButton mUseRemoteDBButton;

    /**
     * Keyed by instrument serial; rows are added only in onDiscovery and removed only by the
     * expiry task in startAnalyzerRefreshTimer.
     */
    private HashMap<String, AvailableAnalyzerPanel> mAvailableAnalyzerMaps = new HashMap<String, AvailableAnalyzerPanel>();
    private NetworkDiscoveryServer mNetworkDiscoveryServer;

    /**
     * Created anew by each startDiscovery and only shut down by stopDiscovery, so every start gets
     * a fresh scheduler.
     */
    private ScheduledExecutorService mService;

    private ScheduledExecutorService mAnalyzerMonitorService;
    private AnalyzerPinger mAnalyzerPinger;

    private JScrollPane mAvailableAnalyzerScrollPane;
    private JPanel mAnalyzerPanel;
    private boolean mIsTetheringConnected;
    /**
     * Set before the discovery server starts and cleared again if starting fails or discovery
     * stops.
     */
    public boolean mDiscoveryStarted = false;
    private boolean mDownloadMode = false;
    private AnalyzerDiscoveryPanelInterface mCallback;
    private JProgressBar mProgressBar;
    private PBLabel mDiscoveringLabel;

    public interface AnalyzerDiscoveryPanelInterface {
        void onAnalyzerIPSelected(String ipaddress);
    }

    /**
     * The center panel must be built first, because createConnTypePanel assigns
     * mUseRemoteDBButton, which the constructor then hides; downloadMode is passed on to every row
     * created later.
     */
    public AnalyzerDiscoveryPanel(boolean downloadMode) {
        super(new MigLayout("fill, insets 0"));

        mDownloadMode = downloadMode;

        add(createCenterPanel(), "align center, push, grow");

        // Only constructed and wired here; it does not receive anything until startDiscovery calls
        // start.
        mNetworkDiscoveryServer = new NetworkDiscoveryServer(3, "PB");
        mNetworkDiscoveryServer.setCallback(this);
        mAnalyzerPinger = new AnalyzerPinger();

        // fixme: this button isn't working.
        mUseRemoteDBButton.setVisible(false);
    }

    private void createChooseProfilePanel() {
        PBLabel label = new PBLabel("Choose A Profile To Start:");
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    private JPanel createConnTypePanel() {
        JPanel panel = new JPanel(new MigLayout("fill, insets 0"));

        mChooseAnalyzerLabel = new PBLabel("<HTML><CENTER>Choose An Analyzer To Download:<BR>(<font color=green>Compatible</font>, <font color=orange>Upgrade Required</font>, <font color=red>Incompatible</font>)</CENTER></HTML>");
        mChooseAnalyzerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(mChooseAnalyzerLabel, "hidemode 3, pushx, growx, wrap");

        mUseRemoteDBButton = new PBButton("<HTML><CENTER>Download<BR>From Analyzer</CENTER></HTML>");
        mUseRemoteDBButton.addActionListener(mOnUseRemoteDB);
        // With MigLayout's hidemode 3, a hidden component takes no space, so hiding this button or
        // the progress widgets collapses their rows.
        panel.add(mUseRemoteDBButton, "hidemode 3, H 70,  pushx, growx, wrap");

        mDiscoveringLabel = new PBLabel("discovering analyzer ...");
        mDiscoveringLabel.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(mDiscoveringLabel, "hidemode 3, pushx, growx, wrap");

        mProgressBar = new JProgressBar(0, 100);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setString("discovering ...");
        mProgressBar.setOpaque(true);
        panel.add(mProgressBar, "hidemode 3, pushx, growx, wrap");

        // Single-column layout, so each row added by doRefreshAvailableAnalyzer sits on its own
        // line.
        mAnalyzerPanel = new JPanel(new MigLayout("wrap 1, insets 0"));

        mAvailableAnalyzerScrollPane = new JScrollPane(mAnalyzerPanel);
        panel.add(mAvailableAnalyzerScrollPane, "hidemode 3, push, grow, wrap");

        return panel;
    }

    private JPanel createCenterPanel() {
        JPanel panel = new JPanel(new MigLayout("fill"));
        createChooseProfilePanel();
        panel.add(createConnTypePanel(), "push, grow, wrap");
        return panel;
    }

    private final ActionListener mOnUseRemoteDB = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };

    /**
     * Rebuilds the whole list from the map rather than patching it, so the rows follow the
     * HashMap's iteration order, not arrival order; callers run it on the Swing thread.
     */
    private void doRefreshAvailableAnalyzer() {

        synchronized (mAvailableAnalyzerMaps) {
            this.mAnalyzerPanel.removeAll();
            for (AvailableAnalyzerPanel availableAnalyzerPanel : mAvailableAnalyzerMaps.values()) {
                this.mAnalyzerPanel.add(availableAnalyzerPanel, "growx, pushx, H 30, wrap");
            }

            this.mAnalyzerPanel.revalidate();
            this.mAnalyzerPanel.repaint();

            revalidate();
            repaint();
        }
    }

    /**
     * The server starts first; if it throws, neither scheduler is created, the flag is reset and a
     * dialog is shown. Each scheduler is created just before the method that schedules on it.
     */
    public void startDiscovery() {
        try {
            mDiscoveryStarted = true;

            mNetworkDiscoveryServer.start();

            mService = Executors.newSingleThreadScheduledExecutor();
            startAnalyzerRefreshTimer();

            mAnalyzerMonitorService = Executors.newSingleThreadScheduledExecutor();
            startAnalyzerPing();

            mProgressBar.setVisible(true);
            mDiscoveringLabel.setVisible(true);
        }  catch (Exception e) {
            mDiscoveryStarted = false;
            BaseFrame.showMessageDialog("Failed to start analyzer discovery broadcast.");
            logger.error("Failed to create a UDP broadcast socket.", e);
        }
    }

    /**
     * Each shutdown has its own try, so an exception from one, such as a null scheduler after a
     * failed start, does not skip the rest; shutdown lets a running task finish but schedules no
     * further runs.
     */
    public void stopDiscovery() {
        try {
            mService.shutdown();
        } catch (Exception e) {
        }
        try {
            mAnalyzerMonitorService.shutdown();
        } catch (Exception e) {

        }
        try {
            mNetworkDiscoveryServer.stop();
        } catch (Exception e) {

        }
        mDiscoveryStarted = false;
        mProgressBar.setVisible(false);
        mDiscoveringLabel.setVisible(false);
    }

    private void startAnalyzerRefreshTimer() {
        // Runs at once, then five seconds after each run ends.
        mService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                logger.info("Checking for expired broadcast received analyzer");
                HashMap<String, AvailableAnalyzerPanel> analyzerMaps;

                synchronized (mAvailableAnalyzerMaps) {
                    // Scans a copy so the lock is not held for the whole scan while onDiscovery
                    // may be adding rows.
                    analyzerMaps = new HashMap<String, AvailableAnalyzerPanel>(mAvailableAnalyzerMaps);
                }

                if (analyzerMaps.size() > 0) {
                    long currentTime = System.currentTimeMillis();
                    Map<String, AvailableAnalyzerPanel> expiredListMap = new HashMap<String, AvailableAnalyzerPanel>(analyzerMaps.size());

                    for (AvailableAnalyzerPanel availableAnalyzerPanel : analyzerMaps.values()) {
                        // Worked example: a row last updated at t=0 gives diffs of 5000 ms at 5 s
                        // and 10000 ms at 10 s, both kept, then 15000 ms at 15 s, removed; so a
                        // silent analyzer disappears 10 to 15 seconds after its last update.
                        // Math.abs keeps a backward clock jump from yielding a negative age.
                        long diffTime = Math.abs(currentTime - availableAnalyzerPanel.mLastUpdatedTime);
                        //
                        // if the Analyzer was seen within the last ten seconds, then we leave it as available.
                        // otherwise, we think the Analyzer is lost
                        //
                        if (diffTime > 10 * 1000) {
                            // Collected by serial, so the removal below takes out exactly the map
                            // entries whose rows expired.
                            expiredListMap.put(availableAnalyzerPanel.mAnalyzerSerial, availableAnalyzerPanel);
                        }
                    }

                    synchronized (mAvailableAnalyzerMaps) {
                        for (String key : expiredListMap.keySet()) {
                            mAvailableAnalyzerMaps.remove(key);
                        }
                    }

                    // The map is changed on this scheduler thread, but the list is rebuilt on the
                    // Swing thread; this also runs in the pass where the last row expires, so the
                    // emptied list is shown.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            doRefreshAvailableAnalyzer();
                        }
                    });
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }


    /**
     * Forwards a row's selection; without a registered callback the selection is dropped.
     */
    @Override
    public void onAnalyzerSelected(String ipaddress) {
        if (mCallback != null) {
            mCallback.onAnalyzerIPSelected(ipaddress);
        }
    }

    @Override
    public void onDiscovery(final NetworkDiscoveryPacket.ResponseNetworkPacket response, final SocketAddress socketAddress) {

            // called from the discovery worker thread, so the panel update is moved to the Swing thread
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    AvailableAnalyzerPanel availableAnalyzerPanel;

                    synchronized (mAvailableAnalyzerMaps) {
                        // Looked up by serial, so the same analyzer answering from a second
                        // address updates its existing row instead of adding another.
                        availableAnalyzerPanel = mAvailableAnalyzerMaps.get(response.instrumentSerial);
                    }


                    // Assumes the sender is an InetSocketAddress; getHostString gives the literal
                    // address without a reverse name lookup.
                    final String remoteIpaddress = ((InetSocketAddress)socketAddress).getHostString();

                    if (availableAnalyzerPanel != null) {
                        availableAnalyzerPanel.updateTimeStamp(remoteIpaddress, response.remoteServicePortNum, response.dbSchemaVersion);
                    } else {

                        final String analyzerTypeName = InstrumentInfo.getInstrumentTypeString(response.instrumentType);

                        // The lookup above and this put are separate locked blocks, but both run
                        // on the Swing thread, so two discoveries of the same serial cannot
                        // interleave between them.
                        AvailableAnalyzerPanel newAvailableAnalyzerPanel = new AvailableAnalyzerPanel(remoteIpaddress, response.remoteServicePortNum,
                                analyzerTypeName, response.instrumentSerial, response.dbSchemaVersion,
                                mDownloadMode, 1, AnalyzerDiscoveryPanel.this);
                        synchronized (mAvailableAnalyzerMaps) {
                            mAvailableAnalyzerMaps.put(response.instrumentSerial, newAvailableAnalyzerPanel);
                        }
                        // Only a new row needs a rebuild; an existing row updates itself in place.
                        doRefreshAvailableAnalyzer();

                    }
                }
            });
    }

    private void startAnalyzerPing() {
        // Runs every second, trying each address recorded for each row; a reply refreshes that
        // row's timestamp, while an IOException is ignored so the row ages and the expiry task
        // removes it.
        mAnalyzerMonitorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                HashMap<String, AvailableAnalyzerPanel> analyzerMaps;
                synchronized (mAvailableAnalyzerMaps) {
                    analyzerMaps = new HashMap<String, AvailableAnalyzerPanel>(mAvailableAnalyzerMaps);
                }

                for (AvailableAnalyzerPanel availableAnalyzerPanel: analyzerMaps.values()) {
                    for(String ip: availableAnalyzerPanel.mIPAddressMap.keySet()) {
                        logger.info("Ping analyzer at " + ip);
                        try {
                            // Uses the fixed port and UUID from BaseFrame, not the port carried in
                            // the discovery response.
                            InstrumentInfo instrumentInfo = mAnalyzerPinger.getInstrument(ip, BaseFrame.ANALYZER_PORT, BaseFrame.PB_UUID);
                            if (instrumentInfo != null) {
                                availableAnalyzerPanel.updateTimeStamp(ip, instrumentInfo.schemaVersion);
                            }
                        } catch (IOException e) {

                        }
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);

    }

    /**
     * Until this is called, onAnalyzerSelected ignores selections.
     */
    public void setCallback(AnalyzerDiscoveryPanelInterface analyzerDiscoveryPanelInterface) {
        mCallback = analyzerDiscoveryPanelInterface;
    }
}
