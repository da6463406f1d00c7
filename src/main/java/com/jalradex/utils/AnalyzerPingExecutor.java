/*
 * Polls the analyzer for its instrument info on one scheduler thread, waiting 2 seconds after each
 * poll before the next. The address and the AnalyzerPinger are swapped by SetIPAddressEvent under
 * this object's lock, and each poll copies both under the same lock. A successful reply updates
 * BaseFrame's instrument id and posts ConnectToInstrumentEvent with the info; an IOException posts
 * it with null. The first successful reply after an address change is dropped and clears the
 * change flag. Events arrive only after setGlobalEventBus registers this object, and polling
 * begins with start.
 */
package com.jalradex.utils;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.BaseFrame;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.http.InstrumentInfo;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AnalyzerPingExecutor
{
	private final ScheduledExecutorService mService;
    private AnalyzerPinger mAnalyzerPinger;
    @Inject EventBus mGlobalEventBus;
    private String mIPAddress = "";
    private boolean mIPChanged = false;
    /**
     * Volatile so the poll thread sees pauses without locking; a paused tick posts nothing.
     */
    private volatile boolean mPauseService = false;

    @Inject
    void setGlobalEventBus(EventBus eventBus) 
    {
    	this.mGlobalEventBus = eventBus;
    	
    	mGlobalEventBus.register(this);
    }

    public AnalyzerPingExecutor()
    {
        mService = Executors.newSingleThreadScheduledExecutor();
        mAnalyzerPinger = new AnalyzerPinger();
    }
    public void start()
    {
        // First poll runs at once; a slow request delays the next one, since the 2 seconds count
        // from its end.
        mService.scheduleWithFixedDelay(() ->
        {
            if(mPauseService)
                return;
            String ipAddress;
            AnalyzerPinger analyzerPinger;
            synchronized (AnalyzerPingExecutor.this)
            {
                ipAddress = mIPAddress;
                analyzerPinger = mAnalyzerPinger;
            }
        	try 
        	{
	            InstrumentInfo instrumentInfo = analyzerPinger.getInstrument(ipAddress, BaseFrame.ANALYZER_PORT, BaseFrame.PB_UUID);
	            
	            boolean ipChanged;
	            synchronized (AnalyzerPingExecutor.this)
	            {
	            	ipChanged = mIPChanged;
	            	mIPChanged = false;
	            }
	            // Drops a reply that may belong to the previous address, so no stale instrument is
	            // announced.
	            if(!ipChanged)
	            {
	            	BaseFrame.setInstrumentId(instrumentInfo);
	            	mGlobalEventBus.post(new ConnectToInstrumentEvent(ipAddress, instrumentInfo));
	            }
            } 
        	catch (IOException e) 
        	{
        		mGlobalEventBus.post(new ConnectToInstrumentEvent(ipAddress, null));
            }
        }, 0,2, TimeUnit.SECONDS);
    }

    /**
     * Stops further polls; this executor cannot be started again afterwards.
     */
    public void shutDown()
    {
        mService.shutdown();
    }

    @Subscribe
    public synchronized void onSetIPAddressEvent(SetIPAddressEvent event)
    {
    	// Re-sending the current address is ignored, keeping the existing pinger and leaving the
    	// change flag unset.
    	if(!mIPAddress.equals(event.mIPAddress))
    	{
    		this.mIPAddress = event.mIPAddress;
    		this.mAnalyzerPinger = new AnalyzerPinger();
    		this.mIPChanged = true;
    	}
    }
    
    public void pauseService(boolean pauseService)
    {
       this.mPauseService = pauseService;
    }
}
