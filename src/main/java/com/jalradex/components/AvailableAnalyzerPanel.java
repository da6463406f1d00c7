package com.jalradex.components;

import com.jalradex.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * each scanned available Analyzer is added as a panel. we could have multiple available Analyzer panels stacked up.
 */
public class AvailableAnalyzerPanel extends JPanel
{
	private PBLabel  mTitle;
	private PBButton mConnect;

        // mIPAddressMap contains IP addresses from the different networks
	public Map<String, Long> mIPAddressMap =new HashMap<String, Long>(5);

	public String mAnalyzerTypeName;
	public String mAnalyzerSerial;
	public int    mPort;

	public long  mLastUpdatedTime = System.currentTimeMillis();

	private AvailableAnalyzerPanelCallback mCallback;
	public interface AvailableAnalyzerPanelCallback
	{
		public void onAnalyzerSelected(String ipAddress);
	}
	
	/**
	 * -1 until a version is passed in from the analyzer.
	 */
	public int mDBSchemaVersion = -1;                                //version from Analyzer
	public int mRequireDBSchemaVersion = 0;                          // version required by this software

	public AvailableAnalyzerPanel(String ipaddress,
	                              int port, String analyzerTypeName, 
	                              String analyzerSerial, int dbDBSchemaVersion, 
	                              boolean downloadMode, int requiredDBSchemaVersion, 
	                              AvailableAnalyzerPanelCallback callback)
	{
		this.mAnalyzerTypeName = analyzerTypeName;
		this.mAnalyzerSerial   = analyzerSerial;
		this.mCallback  = callback;
		this.mDBSchemaVersion = dbDBSchemaVersion;
		this.mRequireDBSchemaVersion = requiredDBSchemaVersion;

		// The title shows type and serial centred, for example type "X" and serial "7" give "X-7".
		String title = String.format("<HTML><CENTER>%s-%s</CENTER></HTML>", mAnalyzerTypeName, mAnalyzerSerial);
		mTitle = new PBLabel( title );


		String mode = downloadMode ? "Download"  : "Connect";
		mConnect = new PBButton(mode);
		mConnect.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doOnConnect();
			}
		});


		setLayout(new MigLayout( "fill"));
		add(mTitle,   "cell 0 0, push, grow");
		add(mConnect, "cell 1 0");

		refreshDBSchemaVersionUI();
		updateTimeStamp(ipaddress, port, dbDBSchemaVersion);
	}
	
	/**
	 * Worked example with 5 required: analyzer 5 gives green and enabled, analyzer 4 gives orange
	 * and enabled, analyzer 6 gives red and the connect button disabled.
	 */
	private void refreshDBSchemaVersionUI()
	{
		// Analyzer Software |  Desktop Software  ||  User Interface
		// ------------------+--------------------++----------------------------------
		//     Update        |    No Update       ||   Connect button is disabled    
		//      No Update    |      Update        ||   Connect button is enabled 
		//     No Update     |    No Update       ||   Connect button is enabled 
	    // ------------------+--------------------++----------------------------------
		
		if ( mDBSchemaVersion == mRequireDBSchemaVersion ) 
		{
			mConnect.setBackground(BaseFrame.LIGHT_GREEN);
			mConnect.setEnabled(true);
		} 
		else if ( mDBSchemaVersion < mRequireDBSchemaVersion ) 
		{
			mConnect.setBackground(BaseFrame.LIGHT_ORANGE);
			mConnect.setEnabled(true);
		}
		else 
		{
			mConnect.setBackground(BaseFrame.LIGHT_RED);
			mConnect.setEnabled(false);
		}		
	}

	private void doOnConnect()
	{
            // Without a callback, clicking does nothing.
            if ( mCallback != null ) {
                // prefer the USB network address if it was seen recently
                if (mIPAddressMap.containsKey(BaseFrame.TETHERING_IP)) {
                    long lastUpdateTime = mIPAddressMap.get(BaseFrame.TETHERING_IP);
                    // The tethering address is chosen only if it was seen in the last 10 s (10000 ms).
                    // Otherwise the first other address in HashMap order is used, which has no set
                    // order. If the tethering address is the only one known and it is stale, nothing
                    // is selected.
                    if (System.currentTimeMillis() - lastUpdateTime < 10000) {
                        mCallback.onAnalyzerSelected(BaseFrame.TETHERING_IP);
                        return;
                    }
                }

                for (Map.Entry<String, Long> entry: mIPAddressMap.entrySet()) {
                    if (entry.getKey().compareTo(BaseFrame.TETHERING_IP) != 0) {
                        mCallback.onAnalyzerSelected(entry.getKey());
                        return;
                    }
                }
            }
	}

	/**
	 * Each sighting stamps the address with the current time. Entries are never removed, and the
	 * port is the last one reported. A changed schema version re-colours the connect button.
	 */
	public void updateTimeStamp(String address, int port, int dbDBSchemaVersion)
	{
		mLastUpdatedTime = System.currentTimeMillis();
		mIPAddressMap.put(address, System.currentTimeMillis());
		mPort = port;

		if ( mDBSchemaVersion != dbDBSchemaVersion) {
			mDBSchemaVersion = dbDBSchemaVersion;
			refreshDBSchemaVersionUI();
		}
	}

	/**
	 * Same as the overload above, but the stored port is kept.
	 */
	public void updateTimeStamp(String address, int dbDBSchemaVersion)
	{
		mLastUpdatedTime = System.currentTimeMillis();
		mIPAddressMap.put(address, System.currentTimeMillis());
		if ( mDBSchemaVersion != dbDBSchemaVersion) {
			mDBSchemaVersion = dbDBSchemaVersion;
			refreshDBSchemaVersionUI();
		}
	}




}
