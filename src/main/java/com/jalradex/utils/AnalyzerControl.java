/*
 * Runs analyzer operations over HTTP against an instrument at a given IP address on
 * BaseFrame.ANALYZER_PORT: spectrum scans, energy calibration and abort. Each asynchronous scan
 * builds a background task whose onBefore sets the overlay label and posts
 * TestInProgressEvent(true), whose onBackground performs the blocking request, and whose onAfter
 * posts TestInProgressEvent(false) and hands the outcome to an AnalyzerCallback. Scan outcomes
 * travel from the request to the callback through a per-scan AcquireSpectra object holding status
 * code, message and unpacked data. doAutoCalScan runs the same acquire and event sequence
 * synchronously on the caller's thread. All requests share one XRFHttpClient, and every operation
 * except abort posts to mGlobalEventBus, so the bus must be set before any of them runs.
 */
package com.jalradex.utils;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ThreadUtils;
import com.jalradex.components.XRFRasterSettingDialogPanel;
import com.jalradex.controllers.RelayController;
import com.jalradex.events.TestInProgressEvent;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.view.FramePanel;
import com.jalradex.view.ModalOverlayLoadingPane;
import com.jalradex.xrf.XRFHttpClient;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzerControl
{
	private static final Logger logger = LoggerFactory.getLogger(AnalyzerControl.class);
	
	/**
	 * Created lazily by getInstance; later calls return this same object.
	 */
	private static AnalyzerControl mInstance = null;
	/**
	 * Shared by the acquire, abort and energy-calibration requests of this instance.
	 */
	private XRFHttpClient mXRFHttpClient = new XRFHttpClient();
	@Inject EventBus mGlobalEventBus;
	
    /**
     * Setter injection for the same field that is also marked for field injection; either way the
     * bus ends up in mGlobalEventBus.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) 
    {
    	this.mGlobalEventBus = eventBus;
    }

	protected AnalyzerControl()
	{
	}
	
	public static AnalyzerControl getInstance()
	{
		if (mInstance == null)
			mInstance = new AnalyzerControl();
		
		return mInstance;
	}
	
	/**
	 * The five-argument onScanFinish is called by doXRFScan and doAutoCalScan, the seven-argument
	 * form by doXRFRohsScan, which also echoes its condition code and last-test flag, and
	 * onAnalyzerRequestFinished by doEnergyCal.
	 */
	public interface AnalyzerCallback
	{
		void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition acquisition, int statusCode, String reason);
		void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition acquisition, int statusCode, String reason, int conditionCode, boolean isLastTest);
		void onAnalyzerRequestFinished(int statusCode, String reason, AnalysisResult result);
	}
	
	/**
	 * In calibration mode only mAcquisition is filled and mResult stays null; otherwise the whole
	 * holder comes from AcquisitionResponseUtil.unpackXRFAcquireResponseForResult.
	 */
	public static class AcquisitionAndResult
	{
		NGXAcquisition mAcquisition;
		AnalysisResult mResult;
	}
	
    /**
     * Each scan creates its own instance, so the fields written by acquire are exactly what that
     * scan's callback later reads. Untouched defaults (status -1, empty message, holder with null
     * members) are what the callback receives when acquire never ran or failed before a response.
     */
    private class AcquireSpectra
    {
	    final static int CODE_SUCCESS = 0;
	    AcquisitionAndResult mAcqAndResult = new AcquisitionAndResult();
	    String mRasterTestReturnMsg = "";
	    /**
	     * Stays -1 unless a response arrives, and is forced back to -1 by any exception.
	     */
	    int mStatusCode = -1;
	    
		/**
		 * Blocks for the whole acquisition; its outcome is left in mStatusCode,
		 * mRasterTestReturnMsg and mAcqAndResult rather than returned.
		 */
		void acquire(String ipaddress, ApplicationType appType, NGXStandard standard, XRFAcquireRequest acquireRequest, XRFHttpClient.LiveupdateCallback liveupdateCallback, boolean calibrationMode, ModalOverlayLoadingPane overlayLoadingPane, int beam, boolean useUserDB)
		{
			try
			{
				// Without a standard, the request's "desc" parameter is left as the caller set it.
				if(standard != null)
					acquireRequest.params.put("desc", "Std: " + standard.getName());
				
				InetSocketAddress inetSocketAddress = new InetSocketAddress(ipaddress, BaseFrame.ANALYZER_PORT);
				// The live-update callback and MainFrame.PB_UUID go straight to the client; this
				// returns only once the analyzer reports a finish code.
				XRFAcquireResponse response = mXRFHttpClient.acquireSpectra(inetSocketAddress, acquireRequest, liveupdateCallback, MainFrame.PB_UUID);
				
				// Recorded before branching, so a non-success finish code still reaches the
				// callback.
				mStatusCode = response.finishCode;
				if(response.finishCode == CODE_SUCCESS)
				{
		            // Runs before unpacking; an IOException here skips unpacking and ends in the
		            // catch, turning a finish code of 0 into status -1.
		            fetchPictureByName(response.mTestPictureName, inetSocketAddress, overlayLoadingPane);
		            
		            if(calibrationMode)
		            {
			            mAcqAndResult = new AcquisitionAndResult();
			            // The user-database flag is passed inverted to the acquisition unpacker.
			            mAcqAndResult.mAcquisition = AcquisitionResponseUtil.unpackXRFAcquireResponseForAcquisition(response, standard, !useUserDB);
		            }
		            else
		            {
		            	String modelName = acquireRequest.params.get("modelName") != null ? (String)acquireRequest.params.get("modelName") : null;
		            	// Replaces the whole holder; the beam number and the request travel into
		            	// the unpacked result.
		            	mAcqAndResult = AcquisitionResponseUtil.unpackXRFAcquireResponseForResult(response, appType, standard, beam, acquireRequest, useUserDB);
		            }
				}
				else
				{
					// On failure the holder keeps null acquisition and result, and the analyzer's
					// finish message becomes the callback's reason.
					mRasterTestReturnMsg = response.finishMsg;
					logger.info("finish code: {}({})", response.finishCode, response.finishMsg);
				}
			}
			catch(Exception ex)
			{
				// Covers failures from the request and from unpacking alike; the reason is the
				// exception message, which can be null.
				mStatusCode = -1;
				mRasterTestReturnMsg = ex.getMessage();
				logger.error("Raster Test Exception: ", ex);
			}
		}
    }
	
	/**
	 * Same as the full overload with no delay before acquiring.
	 */
	public void doXRFScan(final String ipaddress, final ApplicationType appType, 
			              final NGXStandard standard, 
			              final XRFAcquireRequest acquireRequest, FramePanel framePanel, 
			              final AnalyzerCallback callback,
			              final XRFHttpClient.LiveupdateCallback liveupdateCallback,
			              JButton controlButton, Color gbColor, 
			              final boolean calibrationMode, final boolean useUserDB)
	{
		doXRFScan(ipaddress, appType, standard, acquireRequest, framePanel, callback, liveupdateCallback, controlButton, gbColor, calibrationMode, useUserDB, 0l);
	}
	
	public void doXRFScan(final String ipaddress, final ApplicationType appType, 
			              final NGXStandard standard, 
			              final XRFAcquireRequest acquireRequest, FramePanel framePanel, 
			              final AnalyzerCallback callback,
			              final XRFHttpClient.LiveupdateCallback liveupdateCallback,
			              JButton controlButton, Color gbColor, 
			              final boolean calibrationMode, final boolean useUserDB, final long delayTime)
	{
		 // The anonymous task's hooks share acquireSpectra, so what onBackground stores is what
		 // onAfter reports.
		 BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(framePanel, controlButton, gbColor) 
		 {
	         
	          final AcquireSpectra acquireSpectra = new AcquireSpectra();
	          
	          @Override
	          public void onBefore()
	          {
	        	  super.onBefore();
	        	  
	        	  mLoadingPane.mLabel.setText("Scanning ...");
	        	  
	        	  // Relay terminal 1 is closed while scanning; onAfter reopens it after the
	        	  // callback has run.
	        	  RelayController.getInstance().closeTerminal(1);
	        	  
	        	  mGlobalEventBus.post(new TestInProgressEvent(true));
	        	  
	          }
	          
	          @Override
	          public void onBackground()
	          {
					try
					{
						// delayTime is in milliseconds. If the sleep is interrupted the acquire is
						// skipped, and onAfter still reports status -1, an empty reason and null
						// data.
						Thread.sleep(delayTime);
						
						acquireSpectra.acquire(ipaddress, appType, standard, acquireRequest, liveupdateCallback, calibrationMode, mLoadingPane, 1, useUserDB);
					}
					catch (InterruptedException e)
					{
						logger.error("Exception while acquiring spectra: ", e);
					}
	          }
	          
	          @Override
	          public void onAfter()
	          {
	        	  super.onAfter();
	        	  
	        	  mGlobalEventBus.post(new TestInProgressEvent(false));
	        	  
	        	  // A null callback is allowed; the events and relay handling in onAfter still
	        	  // happen.
	        	  if(callback != null)
		        	  callback.onScanFinish(acquireSpectra.mAcqAndResult.mResult, standard, acquireSpectra.mAcqAndResult.mAcquisition, acquireSpectra.mStatusCode, acquireSpectra.mRasterTestReturnMsg);
	        	  
	        	  // Pass/fail mode
	              RelayController.getInstance().openTerminal(1);
	        	  if(XRFRasterSettingDialogPanel.mIsPassFailOn) ;
	          }
		 });
	}
	
	/**
	 * Does not download anything: when the analyzer names a picture it only ensures
	 * MainFrame.mConfigs.localDBDir exists, and mkdir creates just that last directory level.
	 */
	private void fetchPictureByName(String testPictureName, InetSocketAddress inetSocketAddress, ModalOverlayLoadingPane loadingPane) throws IOException
	{
		if(testPictureName != null)
        {
            File pictureDir = new File(MainFrame.mConfigs.localDBDir);
            if(!pictureDir.exists())
                pictureDir.mkdir();
        }
	}
	
	/**
	 * Runs entirely on the caller's thread with no overlay task, relay handling or delay, using
	 * beam 1 and no user database; it returns only after the callback has been invoked.
	 */
	public void doAutoCalScan(final String ipaddress, final ApplicationType appType, 
            final NGXStandard standard, 
            final XRFAcquireRequest acquireRequest, ModalOverlayLoadingPane loadingPane, 
            final AnalyzerCallback callback,
            final XRFHttpClient.LiveupdateCallback liveupdateCallback, boolean calibrationMode)
	{
		mGlobalEventBus.post(new TestInProgressEvent(true));
		
		AcquireSpectra acquireSpectra = new AcquireSpectra();
		acquireSpectra.acquire(ipaddress, appType, standard, acquireRequest, liveupdateCallback, calibrationMode, loadingPane, 1, false);
  	  
		mGlobalEventBus.post(new TestInProgressEvent(false));
		
	    if(callback != null)
        	callback.onScanFinish(acquireSpectra.mAcqAndResult.mResult, standard, acquireSpectra.mAcqAndResult.mAcquisition, acquireSpectra.mStatusCode, acquireSpectra.mRasterTestReturnMsg);
	}
	
	/**
	 * Pulses relay terminal 2: closed now, reopened 1000 ms later on ThreadUtils.CPU_THREADS.
	 */
	private void relayControllerPassSequence() 
	{
		RelayController.getInstance().closeTerminal(2);
		
		ThreadUtils.CPU_THREADS.schedule(new Runnable() {
			@Override
			public void run() 
			{
				RelayController.getInstance().openTerminal(2);
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Only opens terminal 2, with no timed pulse.
	 */
	private void relayControllerFailSequence() 
	{
		RelayController.getInstance().openTerminal(2);
	}
	
	/**
	 * Like doXRFScan but with no delay, no relay handling and no user database.
	 */
	public void doXRFRohsScan(final String ipaddress, final ApplicationType appType, 
            final NGXStandard standard, 
            final XRFAcquireRequest acquireRequest, FramePanel framePanel, 
            final AnalyzerCallback callback,
            final XRFHttpClient.LiveupdateCallback liveupdateCallback,
            JButton controlButton, Color gbColor, boolean calibrationMode, 
            final int conditionCode, final boolean isLastTest)
	{
		  
		  BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(framePanel, controlButton, gbColor) 
		  {
	         
				AcquireSpectra acquireSpectra = new AcquireSpectra();
	          
				@Override
				public void onBefore()
				{
					super.onBefore();
		        	  
					mLoadingPane.mLabel.setText("Scanning ...");

					mGlobalEventBus.post(new TestInProgressEvent(true));
				}
	          
				@Override
				public void onBackground()
				{
					// The beam number is one more than the condition code, e.g. condition code 2
					// acquires on beam 3.
					acquireSpectra.acquire(ipaddress, appType, standard, acquireRequest, liveupdateCallback, calibrationMode, mLoadingPane, conditionCode+1, false);
				}
	          
				@Override
				public void onAfter()
				{
					super.onAfter();
		        	  
					mGlobalEventBus.post(new TestInProgressEvent(false));
		        	  
					if(callback != null)
						callback.onScanFinish(acquireSpectra.mAcqAndResult.mResult, standard, acquireSpectra.mAcqAndResult.mAcquisition, acquireSpectra.mStatusCode, acquireSpectra.mRasterTestReturnMsg, conditionCode, isLastTest);
		        	  
				}
		  });
	}
	
	/**
	 * Sent on ThreadUtils.IO_THREADS so the caller never waits; a failed abort is only logged.
	 */
	public void doXRFScanAbort(String ipaddress)
	{
		ThreadUtils.IO_THREADS.execute(()->{
    		try
    		{
    			InetSocketAddress inetSocketAddress = new InetSocketAddress(ipaddress, BaseFrame.ANALYZER_PORT);
    			mXRFHttpClient.abortAcquisition(inetSocketAddress, MainFrame.PB_UUID);
    		}
    		catch(Exception e)
    		{
    			logger.error("Abort Acquisition Failed.", e);
    		}
        });
	}
	
	public void doEnergyCal(final String ipaddress, FramePanel framePanel, final AnalyzerCallback callback, JButton abortButton)
	{
		// The task carries its own status, message and result fields instead of an AcquireSpectra.
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(framePanel, abortButton, null) {
			
			int mStatusCode = -1;
			String mRasterTestReturnMsg = "";
			AnalysisResult mResult = null;
	         
	          @Override
	          public void onBefore()
	          {
	        	  super.onBefore();
	        	mLoadingPane.mLabel.setText("Energy Calibrating ...");
	        	
	        	mGlobalEventBus.post(new TestInProgressEvent(true));
	        	  
	          }
	          
	          @Override
	          public void onBackground()
	          {
					try
					{
						InetSocketAddress inetSocketAddress = new InetSocketAddress(ipaddress, BaseFrame.ANALYZER_PORT);
	                    // may throw an error
	                    XRFAcquireResponse.ECalResult energyCalResult = mXRFHttpClient.doEnergyCal(inetSocketAddress);
	                    // The return code is kept even when it is 0, which then reaches the
	                    // callback as success with an empty reason.
	                    mStatusCode = energyCalResult.returnCode;
	                    
	                    // The result is unpacked whenever a calibration config is present, even
	                    // with a non-zero return code, so the callback can get both an error and a
	                    // result.
	                    if(!StringUtils.isStringNull(energyCalResult.energyCalConfig))
	                    	mResult = AcquisitionResponseUtil.unpackEnergyCalResponseForResult(energyCalResult);
	                    
	                    if(energyCalResult.returnCode != 0)
	                    {
	                    	mStatusCode = energyCalResult.returnCode;
		        			mRasterTestReturnMsg = energyCalResult.errorMsg;
	                    }
					}
					catch (XRFHttpClient.HTTPErrorException ex)
					{
						// HTTP errors report the server's status code and message rather than -1.
						mStatusCode = ex.mStatusCode;
						mRasterTestReturnMsg = ex.mStatusMsg;
						mResult = null;
						logger.error("Energy calibration: {}", mRasterTestReturnMsg);
					}
					catch (Exception ex)
					{
		        		mStatusCode = -1;
		        		mRasterTestReturnMsg = ex.getMessage();
		        		mResult = null;
		        		logger.error("Energy calibration Exception: ", ex);
					}
	          }
	          
	          @Override
	          public void onAfter()
	          {
	        	  super.onAfter();
	              mGlobalEventBus.post(new TestInProgressEvent(false));
	              if(callback != null)
	            	  callback.onAnalyzerRequestFinished(mStatusCode, mRasterTestReturnMsg, mResult);
	          }
		 });
	}
}
