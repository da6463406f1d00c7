/*
 * Talks to an instrument's HTTP service to run spectrum acquisitions and energy calibrations, and
 * to cancel them. The nested builder collects one or more acquisition conditions plus analysis
 * parameters into an XRFAcquireRequest. acquireSpectra tags that request with a fresh request id,
 * posts it as JSON and reads back either one response or a JSON array of responses, passing live
 * updates to a callback. Static fields shared by all instances hold the in-flight request id and
 * pending POSTs, so abortAcquisition can send a cancel request and abort a call that is still
 * blocking. Each acquire or calibration call clears that state in its finally block.
 */
package com.jalradex.xrf;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.jalradex.AcquisitionParams;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.JsonSerializer;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFHttpClient {
    private final static Logger LOGGER = LoggerFactory.getLogger(XRFHttpClient.class);
	public final static int DEFAULT_CONNECTION_TIMEOUT = 10000;//10 seconds
	/**
	 * Zero means no read timeout in Apache HttpClient, so a long acquisition that streams results
	 * slowly is never cut off by the client.
	 */
	public final static int DEFAULT_SOCKET_TIMEOUT = 0;

	private static final String USER_AGENT = "Jalradex v1.1";
    private final Gson mGson;

	public final static String KEY_REQUEST_ID = "requestid";
	/**
	 * Static, so it is shared across instances; non-null means an acquire or energy cal is
	 * believed to be running, which is the only case in which abortAcquisition sends a cancel.
	 */
	private static String mLatestRequestID = null;
	/**
	 * Kept so abortAcquisition can call abort() on the blocking POST; set just before execute and
	 * reset to null in acquireSpectra's finally.
	 */
	private static HttpPost mAcquirePostRequest = null;
	private static HttpPost mECalPostRequest = null;
    private final CloseableHttpClient mHttpClient;
	/**
	 * Set by abortAcquisition so the call that then fails reports an abort instead of the raw
	 * exception text; cleared at the start of each acquire or calibration.
	 */
	private static boolean mAcquireAborted = false;

    public XRFHttpClient(){
        mGson = new GsonBuilder()
                .registerTypeAdapter(AtomicElement.class, new com.jalradex.serializer.JsonSerializer.AtomicElementSerializer())
                .registerTypeAdapter(AtomicElement.class, new com.jalradex.serializer.JsonSerializer.AtomicElementDeserializer())
                .registerTypeAdapter(InstrumentInfo.class, new JsonSerializer.InstrumentInfoDeserializer())
                .create();


        // The cancel GET goes through this same client while the acquire POST is still holding a
        // connection, so the pool must allow more than one connection.
        mHttpClient = HttpClientBuilder.create().setUserAgent(USER_AGENT).setMaxConnTotal(5).build();
    }

    /**
     * Called for each element of a streamed response array whose finishCode is 4.
     */
    public interface LiveupdateCallback{
        public abstract void onLiveUpdate(XRFAcquireResponse response);

    }

    public static final class AcquireRequest{
        /**
         * Setters edit the current condition until nextCondition appends it and starts a new one;
         * create only includes appended conditions, so tubeParams(...).testTime(...).create()
         * without nextCondition yields an empty conditions array.
         */
        public static class Builder{

            private final ArrayList<AcquisitionParams> mConditions = new ArrayList<>();
            private ApplicationType mAppType;
            private AcquisitionParams mCurrentCondition;
            private final HashMap<String,Object> mOtherParams = new HashMap<>();
            private String mGradeMatchLibraryName;
            public Builder(ApplicationType appType) {
                mAppType = appType;
                mCurrentCondition = new AcquisitionParams();
            }
            /**
             * Leaves the application type null, which acquireSpectra treats as a raw acquisition.
             */
            public Builder() {
                mCurrentCondition = new AcquisitionParams();
            }
            /**
             * Adds to the parameter map without clearing it, unlike fpAnalysis and
             * calibrationMode, so a later call to either discards empiricalConfig.
             */
            public Builder empiricalAnalysis(XRFAcquireRequest.EmpiricalConfig empiricalConfig, String statusLibName) {
                mOtherParams.put("empiricalConfig", empiricalConfig);
                mOtherParams.put("modelName", statusLibName);
                return this;
            }
            public Builder fpAnalysis(String statusLibName) {
                mOtherParams.clear();
                mOtherParams.put("modelName", statusLibName);
                return this;
            }
            public Builder calibrationMode(int[] fPElementsOfInterest) {
                mOtherParams.clear();
                // A null or empty array leaves no elementList key, so no element list is sent.
                if (fPElementsOfInterest != null && fPElementsOfInterest.length > 0) {
                    mOtherParams.put("elementList", fPElementsOfInterest);
                }
                return this;
            }
            public Builder gradeMatchLibraryName(String gradeMatchLibName) {
                mGradeMatchLibraryName = gradeMatchLibName;
                return this;
            }
            public Builder tubeParams(float keV, float uA){
                mCurrentCondition.keV = keV;
                mCurrentCondition.uA = uA;
                return this;
            }
            public Builder filterPos(int filterPos){
                mCurrentCondition.filterPos = filterPos;
                return this;
            }
            public Builder beamName(String beamName){
                mCurrentCondition.beamName = beamName;
                return this;
            }
            //stored in milliseconds
            public Builder testTime(long time, TimeUnit unit){
                // For example testTime(30, TimeUnit.SECONDS) stores 30000.
                mCurrentCondition.maxTimeMillisec = unit.toMillis(time);
                return this;
            }
            public Builder lowCountRate(float rate){
                mCurrentCondition.lowCountRate = rate;
                return this;
            }
            public Builder maxCountRate(float rate){
                mCurrentCondition.maxCountRate = rate;
                return this;
            }
            public Builder setCountRate(float rate){
                mCurrentCondition.setCountRate = rate;
                return this;
            }
            public Builder nextCondition(){
                mConditions.add(mCurrentCondition);
                mCurrentCondition = new AcquisitionParams();
                return this;
            }

            public XRFAcquireRequest create(){
                final XRFAcquireRequest retval = new XRFAcquireRequest();
                retval.saveAcquisition = false;
                // The current, unappended condition is not included here.
                retval.conditions = mConditions.toArray(new AcquisitionParams[0]);
                // The request shares the builder's own map, so the requestid that acquireSpectra
                // adds also appears in the builder's map.
                retval.params = mOtherParams;
                retval.appType = mAppType;
                retval.gradeMatchLibraryName = mGradeMatchLibraryName;
                return retval;
            }
        }
    }

    public XRFAcquireResponse acquireSpectra(final InetSocketAddress inetAddr,
                               XRFAcquireRequest acquireRequest,
                               LiveupdateCallback callback, String clientID) {

        //reset
        mAcquireAborted = false;


        String acquireSpectraURL = String.format("http://%s:%d/instrument/", inetAddr.getHostString(), inetAddr.getPort());

        Preconditions.checkArgument(acquireRequest != null);

        // A null appType selects raw mode, which requires at least one condition because no
        // application defaults apply.
        if(acquireRequest.appType == null){
            //raw
            Preconditions.checkArgument(acquireRequest.conditions != null && acquireRequest.conditions.length > 0);
            acquireSpectraURL += "acquireRaw?";
        }else{
            acquireSpectraURL += String.format("acquire?mode=%s&", acquireRequest.appType.name());
        }

        acquireSpectraURL += String.format("clientID=%s", clientID);

        mAcquirePostRequest = new HttpPost(acquireSpectraURL);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(XRFHttpClient.DEFAULT_CONNECTION_TIMEOUT)
                .setSocketTimeout(XRFHttpClient.DEFAULT_SOCKET_TIMEOUT).build();

        mAcquirePostRequest.setConfig(requestConfig);

        // The id is stored before execute so a concurrent abortAcquisition sees an acquisition in
        // progress; params must be non-null here.
        mLatestRequestID = UUID.randomUUID().toString();
        acquireRequest.params.put(KEY_REQUEST_ID, mLatestRequestID);
        final String jsonStr = mGson.toJson(acquireRequest);

        final StringEntity entity = new StringEntity(jsonStr,
                ContentType.APPLICATION_JSON);
        mAcquirePostRequest.setEntity(entity);

        final XRFAcquireResponse xrfAcquireResponse = new XRFAcquireResponse();
        try (   final CloseableHttpResponse response = mHttpClient.execute(mAcquirePostRequest);
                ) {
            int code = response.getStatusLine().getStatusCode();
            // Any non-200 status takes finishCode from the error body, or -1 when it cannot be
            // read; 401 and 402 get fixed messages, and any other code uses the HTTP reason
            // phrase.
            if(code != 200){
                HTTPErrorMsg httpErrorMsg = getErrorResponseMsg(response.getEntity());
                xrfAcquireResponse.finishCode = httpErrorMsg != null ? httpErrorMsg.finishCode : -1;
                switch (xrfAcquireResponse.finishCode) {
                    case 401://already running acquisition
                        xrfAcquireResponse.finishMsg = "Test in progress";
                        return xrfAcquireResponse;
                    case 402://remote service is OFF
                        xrfAcquireResponse.finishMsg = "Remote service is OFF";
                        return xrfAcquireResponse;
                }
                xrfAcquireResponse.finishMsg = response.getStatusLine().getReasonPhrase();
                return xrfAcquireResponse;
            }


            final HttpEntity acquireSpectraResponseEntity = response.getEntity();
            XRFAcquireResponse retval = null;

            JsonReader reader = new JsonReader(
                    new InputStreamReader(acquireSpectraResponseEntity.getContent(), StandardCharsets.UTF_8));

            try {
                // The body is either a JSON array, with live updates followed by the final result,
                // or a single object; in the array case the last element is returned.
                reader.beginArray();

                while (reader.hasNext()) {
                    retval = mGson.fromJson(reader, XRFAcquireResponse.class);
                    if(callback != null && retval.finishCode == 4){
                        callback.onLiveUpdate(retval);
                    }
                }

                reader.endArray();
            }catch(IllegalStateException e){//not an array
                retval = mGson.fromJson(reader, XRFAcquireResponse.class);
            }

            EntityUtils.consume(acquireSpectraResponseEntity);

            // Null when the server sent an empty array.
            return retval;
        }catch (Exception e){
            xrfAcquireResponse.finishCode = -1;
            if(mAcquireAborted) {
                xrfAcquireResponse.finishMsg = "Test Aborted";
            }else{
                xrfAcquireResponse.finishMsg = e.getMessage();//no response...
            }
            return xrfAcquireResponse;
        }finally{
            // Runs on every exit, including the early error returns, so an abort after completion
            // sees no acquisition in progress.
            mLatestRequestID = null;//we are done
            mAcquirePostRequest = null;
        }

    }

    /**
     * Throws only when no acquisition or calibration is recorded; a cancel failure is logged
     * rather than thrown, and the pending POSTs are aborted whether or not the cancel succeeded.
     */
    public void abortAcquisition(InetSocketAddress inetSocketAddress, String clientID) throws IOException {

        if(mLatestRequestID != null) {//if we think there is an acquisition in progress
            mAcquireAborted = true;//applies to both acquisition and energy-cal

            String cancelAcquisitionURL = String.format("http://%s:%d/instrument/cancel?clientID=%s", inetSocketAddress.getHostString(), inetSocketAddress.getPort(),clientID);
            final HttpGet request = new HttpGet(cancelAcquisitionURL);

            // Short 2-second timeouts keep the abort from blocking on an unresponsive instrument.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(2000)
                    .setSocketTimeout(2000).build();
            request.setConfig(requestConfig);

            try (final CloseableHttpResponse response = mHttpClient.execute(request);) {
                final HttpEntity responseEntity = response.getEntity();
                int code = response.getStatusLine().getStatusCode();
                // A non-200 status is raised as IOException here only to reach the catch below,
                // which logs it.
                if (code != 200) {
                    //error
                    throw new IOException(response.getStatusLine().getReasonPhrase());
                }
                EntityUtils.consume(responseEntity);
            }catch (IOException e) {
                LOGGER.error("Could not abort acquisition: {}", e.getMessage());
            }finally {
                mLatestRequestID = null;//we are done
                // Copied to a local because the acquiring call's finally block may null the static
                // field at any moment.
                final HttpPost acquirePostRequest = mAcquirePostRequest;
                if(acquirePostRequest != null) {//might have not fired in the first place
                    LOGGER.warn("Aborting acquire request");
                    acquirePostRequest.abort();
                }
                // Energy cal uses a separate field, so one abort covers both kinds of request.
                final HttpPost eCalPostRequest = mECalPostRequest;
                if(eCalPostRequest != null) {//might have not fired in the first place
                    LOGGER.warn("Aborting ECal request");
                    eCalPostRequest.abort();
                }
            }
        }else{
            throw new IOException("No acquisition in progress.");
        }
    }

    /**
     * Filled by Gson from the server's error body.
     */
    private static final class HTTPErrorMsg{
        public int finishCode;
        public String statusMsg;
    }

    /**
     * Carries the server's finishCode and status message for doEnergyCal's caller.
     */
    public static class HTTPErrorException extends IOException{
        public int mStatusCode;
        public String mStatusMsg;

        public HTTPErrorException(int statusCode, String statusMsg) {
            mStatusCode = statusCode;
            mStatusMsg = statusMsg;
        }
    }

    /**
     * Returns null when the body is empty or cannot be read as an error message.
     */
    public HTTPErrorMsg getErrorResponseMsg(HttpEntity entity) {

        try {
            JsonReader reader = new JsonReader(
                    new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));

            // The reader is not closed here; both callers invoke this inside try-with-resources on
            // the response, which releases it.
            return mGson.fromJson(reader, HTTPErrorMsg.class);
        } catch (Exception e) {
            LOGGER.warn("Could not read error response: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Uses the same request-id and abort state as acquireSpectra, so abortAcquisition can cancel a
     * running calibration; the POST has no body and no per-request timeouts, so the client
     * defaults apply.
     */
    public XRFAcquireResponse.ECalResult doEnergyCal(final InetSocketAddress inetSocketAddress) throws IOException {

        mAcquireAborted = false;

        mLatestRequestID = UUID.randomUUID().toString();
        final String energyCalURL = String.format("http://%s:%d/instrument/energycal",inetSocketAddress.getHostString(), inetSocketAddress.getPort());


        mECalPostRequest = new HttpPost(energyCalURL);

        try(final CloseableHttpResponse response = mHttpClient.execute(mECalPostRequest)) {

            int code = response.getStatusLine().getStatusCode();
            if(code != 200){
                // Only a 400 with a readable error body is raised as HTTPErrorException with the
                // server's finishCode and statusMsg. Otherwise the reason phrase is the message.
                HTTPErrorMsg httpErrorMsg = code == 400 ? getErrorResponseMsg(response.getEntity()) : null;
                if(httpErrorMsg != null){
                    throw new HTTPErrorException(httpErrorMsg.finishCode, httpErrorMsg.statusMsg);
                }else{//unknown error
                    throw new IOException(response.getStatusLine().getReasonPhrase());
                }
            }

            final HttpEntity responseEntity = response.getEntity();

            final JsonReader reader = new JsonReader(
                    new InputStreamReader(responseEntity.getContent(), StandardCharsets.UTF_8));

            final XRFAcquireResponse.ECalResult result = mGson.fromJson(reader, XRFAcquireResponse.ECalResult.class);

            // Consuming the rest of the entity lets the connection go back to the pool.
            EntityUtils.consume(responseEntity);

            return result;
        }catch(Exception e){
            // When an abort caused the failure, any exception, including an HTTPErrorException, is
            // replaced by a plain IOException with an abort message; otherwise it is rethrown
            // unchanged.
            if(mAcquireAborted){
                throw new IOException("Energy Cal Aborted");
            }else{
                throw e;
            }
        }finally{
            // Cleared on every exit so a later abort does not try to cancel a finished
            // calibration.
            mLatestRequestID = null;//done
            mECalPostRequest = null;//done
        }
    }


}
