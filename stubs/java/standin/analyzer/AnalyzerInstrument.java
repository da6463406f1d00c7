// Stand-in for the XRF analyzer device: its instrument service under /instrument/ (instrument
// info, acquire with live updates, raw acquire, cancel, energy calibration), answering what
// xrf/XRFHttpClient, utils/AnalyzerPinger and UnitHttpClient ask and read.
package standin.analyzer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jalradex.AcquisitionParams;
import com.jalradex.AtomicElement;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.JsonSerializer;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.http.xrf.XRFInstrumentInfo;
import com.jalradex.xrfnative.EnergyCaliConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class AnalyzerInstrument implements HttpHandler {

    static final String SERIAL = "SA-1001";
    /** The database schema versions the program accepts (controllers/LoginController.checkCompatibility). */
    static final int CAL_DB_SCHEMA_VERSION = 16;
    static final int USER_DB_SCHEMA_VERSION = 22;
    /** The schema version the discovery panels require (AnalyzerDiscoveryPanel, LoginPanel: 1). */
    static final int SCHEMA_VERSION = 1;

    static final int FINISH_SUCCESS = 0;
    static final int FINISH_ABORTED = 1;
    static final int FINISH_LIVE_UPDATE = 4;
    static final int FINISH_TEST_IN_PROGRESS = 401;
    static final int FINISH_BAD_REQUEST = -1;

    private static final long TICK_MS = 100;
    private static final long LIVE_UPDATE_MS = 500;

    /** The energy calibration counts the sample under the window at this condition. */
    private static final float ECAL_KV = 40f;
    private static final float ECAL_UA = 5f;
    private static final long ECAL_TIME_MS = 3000;

    private final File mSampleFile;
    private final Gson mGson;
    private final Random mRandom = new Random();

    /** The calibration reported with every spectrum; an energy calibration that passes replaces it. */
    private volatile double mOffsetEv = SampleSpectra.NOMINAL_OFFSET_EV;
    private volatile double mSlopeEv = SampleSpectra.NOMINAL_SLOPE_EV;
    /** -1 not calibrated since start, 0 the last calibration failed, 1 calibrated. */
    private volatile int mEnergyCalibrationNeededCode = -1;
    private int mNumEnergyCals;

    /** The test running now, or null; one at a time. */
    private Test mTest;

    private static final class Test {
        volatile boolean mCancelled;
    }

    AnalyzerInstrument(File folder) {
        mSampleFile = new File(folder, AnalyzerStandIn.SAMPLE_FILE);
        mGson = new GsonBuilder()
                .registerTypeAdapter(XRFAcquireRequest.class, new JsonSerializer.XRFAcquireRequestDeserializer())
                .registerTypeAdapter(AtomicElement.class, new com.jalradex.serializer.JsonSerializer.AtomicElementDeserializer())
                .create();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath().substring("/instrument/".length());
            final String method = exchange.getRequestMethod();
            if (path.equals("instrumentinfo") && method.equals("GET")) {
                sendJson(exchange, 200, mGson.toJson(getInstrumentInfo()));
            } else if (path.equals("cancel") && method.equals("GET")) {
                cancel();
                exchange.sendResponseHeaders(200, -1);
            } else if ((path.equals("acquire") || path.equals("acquireRaw")) && method.equals("POST")) {
                acquire(exchange, path.equals("acquire"));
            } else if (path.equals("energycal") && method.equals("POST")) {
                energyCal(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    XRFInstrumentInfo getInstrumentInfo() {
        final XRFInstrumentInfo info = new XRFInstrumentInfo();
        info.analyzerType = InstrumentInfo.XRF;
        info.analyzerModel = "XRF analyzer stand-in";
        info.instrumentID = SERIAL;
        info.schemaVersion = SCHEMA_VERSION;
        info.calDbSchemaVersion = CAL_DB_SCHEMA_VERSION;
        info.userDbSchemaVersion = USER_DB_SCHEMA_VERSION;
        info.batteryLevel = 100;
        info.energyCalibrationNeededCode = mEnergyCalibrationNeededCode;
        return info;
    }

    private synchronized Test startTest() {
        if (mTest != null) {
            return null;
        }
        mTest = new Test();
        return mTest;
    }

    private synchronized void endTest(Test test) {
        if (mTest == test) {
            mTest = null;
        }
    }

    /** Cancels the running test, which stops at its next tick; the analyzer is free for the next one at once. */
    private synchronized void cancel() {
        if (mTest != null) {
            mTest.mCancelled = true;
            mTest = null;
        }
    }

    private void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The error body both clients parse: {"finishCode": ..., "statusMsg": ...}, with HTTP 400. */
    private void sendError(HttpExchange exchange, int finishCode, String statusMsg) throws IOException {
        System.err.println("analyzer stand-in: " + exchange.getRequestURI().getPath() + ": " + statusMsg);
        final JsonObject error = new JsonObject();
        error.addProperty("finishCode", finishCode);
        error.addProperty("statusMsg", statusMsg);
        sendJson(exchange, 400, error.toString());
    }

    /**
     * Counts each enabled condition (time above zero) in turn, sending a live update (finish code
     * 4) every LIVE_UPDATE_MS, then the result, as one JSON array streamed while the test runs. A
     * cancel ends it with FINISH_ABORTED and the counts so far; a client that goes away ends it too.
     */
    private void acquire(HttpExchange exchange, boolean withChemistry) throws IOException {
        final XRFAcquireRequest request;
        final Map<AtomicElement, Double> sample;
        try {
            request = mGson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), XRFAcquireRequest.class);
            sample = SampleSpectra.readSample(mSampleFile);
        } catch (RuntimeException | IOException e) {
            sendError(exchange, FINISH_BAD_REQUEST, e.getMessage());
            return;
        }
        final List<AcquisitionParams> conditions = new ArrayList<>();
        if (request != null && request.conditions != null) {
            for (AcquisitionParams condition : request.conditions) {
                if (condition.maxTimeMillisec > 0) {
                    conditions.add(condition);
                }
            }
        }
        if (conditions.isEmpty()) {
            sendError(exchange, FINISH_BAD_REQUEST, "No enabled condition");
            return;
        }
        final Test test = startTest();
        if (test == null) {
            sendError(exchange, FINISH_TEST_IN_PROGRESS, "Test in progress");
            return;
        }
        try {
            final List<AtomicElement> elements = new ArrayList<>(sample.keySet());
            final Object elementList = request.params != null ? request.params.get(XRFAcquireRequest.PARAM_KEY_ELEMENTLIST) : null;
            if (elementList instanceof int[]) {
                for (int atomicNumber : (int[]) elementList) {
                    final AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNumber);
                    if (element != null && !elements.contains(element)) {
                        elements.add(element);
                    }
                }
            }

            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write('[');

            final long start = System.currentTimeMillis();
            final List<SampleSpectra.Counting> beams = new ArrayList<>();
            for (AcquisitionParams condition : conditions) {
                final SampleSpectra.Counting beam = new SampleSpectra.Counting(sample, condition, mRandom);
                beams.add(beam);
                if (!count(beam, condition.maxTimeMillisec, test, () -> {
                    final XRFAcquireResponse update = response(FINISH_LIVE_UPDATE, beams, withChemistry ? elements : null);
                    out.write((mGson.toJson(update) + ",").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                })) {
                    break;
                }
            }

            final XRFAcquireResponse result = test.mCancelled
                    ? response(FINISH_ABORTED, beams, null)
                    : response(FINISH_SUCCESS, beams, withChemistry ? elements : null);
            if (test.mCancelled) {
                result.finishMsg = "Test Aborted";
            } else if (request.params != null && request.params.get(XRFAcquireRequest.PARAM_KEY_MODEL_NAME) instanceof String) {
                result.modelName = (String) request.params.get(XRFAcquireRequest.PARAM_KEY_MODEL_NAME);
                // RoHS auto: the analyzer names the matrix it found, an alloy when the listed
                // elements make up most of the sample, else a polymer (a light, unseen balance)
                if ("Auto".equals(result.modelName)) {
                    result.modelName = sample.values().stream().mapToDouble(Double::doubleValue).sum() >= 50 ? "Alloy" : "Polymer";
                }
            }
            result.testDuration = System.currentTimeMillis() - start;
            out.write((mGson.toJson(result) + "]").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the client went away (its abort closes the connection): the test ends with it
        } finally {
            endTest(test);
        }
    }

    private interface LiveUpdate {
        void send() throws IOException;
    }

    /**
     * Counts the beam for timeMillis of real time in TICK_MS steps, calling liveUpdate (if any)
     * every LIVE_UPDATE_MS. Returns false when the test was cancelled.
     */
    private boolean count(SampleSpectra.Counting beam, long timeMillis, Test test, LiveUpdate liveUpdate) throws IOException {
        long elapsed = 0;
        long sinceUpdate = 0;
        while (elapsed < timeMillis) {
            if (test.mCancelled) {
                return false;
            }
            final long step = Math.min(TICK_MS, timeMillis - elapsed);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // the stand-in is stopping: the test ends as if cancelled
                Thread.currentThread().interrupt();
                test.mCancelled = true;
                return false;
            }
            beam.count(step / 1000.0);
            elapsed += step;
            sinceUpdate += step;
            if (liveUpdate != null && sinceUpdate >= LIVE_UPDATE_MS && elapsed < timeMillis) {
                liveUpdate.send();
                sinceUpdate = 0;
            }
        }
        return !test.mCancelled;
    }

    private XRFAcquireResponse response(int finishCode, List<SampleSpectra.Counting> beams, List<AtomicElement> chemistryOf) {
        final XRFAcquireResponse response = new XRFAcquireResponse();
        response.finishCode = finishCode;
        response.spectra = new XRFAcquireResponse.Spectrum[beams.size()];
        for (int i = 0; i < beams.size(); i++) {
            response.spectra[i] = beams.get(i).toResponse(mOffsetEv, mSlopeEv);
        }
        if (chemistryOf != null) {
            response.chemResult = SampleSpectra.chemistry(chemistryOf, beams, mOffsetEv, mSlopeEv);
        }
        return response;
    }

    /**
     * Counts the sample under the window for ECAL_TIME_MS, finds the EnergyCaliConfig's low and
     * high peaks (Fe Kα and Mo Kα by default) with the current calibration, and measures slope
     * and offset from their centroids, the FWHM at the low peak and the count rate. Each is
     * checked against its nominal value; the first out of tolerance gives the return code
     * (305 offset, 304 slope, 303 FWHM, 302 count rate), missing peaks give 301. A calibration
     * that passes becomes the one reported with every spectrum.
     */
    private void energyCal(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        final Map<AtomicElement, Double> sample;
        try {
            sample = SampleSpectra.readSample(mSampleFile);
        } catch (RuntimeException | IOException e) {
            sendError(exchange, FINISH_BAD_REQUEST, e.getMessage());
            return;
        }
        final Test test = startTest();
        if (test == null) {
            sendError(exchange, FINISH_TEST_IN_PROGRESS, "Test in progress");
            return;
        }
        try {
            final long start = System.currentTimeMillis();
            final AcquisitionParams condition = new AcquisitionParams();
            condition.keV = ECAL_KV;
            condition.uA = ECAL_UA;
            condition.filterPos = 0;
            condition.maxTimeMillisec = ECAL_TIME_MS;
            final SampleSpectra.Counting beam = new SampleSpectra.Counting(sample, condition, mRandom);
            if (!count(beam, ECAL_TIME_MS, test, null)) {
                sendError(exchange, FINISH_ABORTED, "Energy Cal Aborted");
                return;
            }

            final EnergyCaliConfig config = new EnergyCaliConfig();
            config.slopeNom = (float) SampleSpectra.NOMINAL_SLOPE_EV;
            config.offsetNom = (float) SampleSpectra.NOMINAL_OFFSET_EV;
            config.fwhmNom = (float) SampleSpectra.fwhmEv(config.lowPeak * 1000.0);
            config.countRateNom = (float) SampleSpectra.totalRate(beam.rates);
            config.countRate = (float) (SampleSpectra.totalRate(beam.counts) / beam.liveTime());

            final XRFAcquireResponse.ECalResult result = new XRFAcquireResponse.ECalResult();
            final double[] low = SampleSpectra.findPeak(beam.counts, config.lowPeak, config.searchOffset, mOffsetEv, mSlopeEv);
            final double[] high = SampleSpectra.findPeak(beam.counts, config.highPeak, config.searchOffset, mOffsetEv, mSlopeEv);
            if (low == null || high == null) {
                result.returnCode = 301;
                result.errorMsg = "Peaks Not Found";
                config.offset = mOffsetEv;
                config.slope = mSlopeEv;
            } else {
                config.slope = (config.highPeak - config.lowPeak) * 1000.0 / (high[0] - low[0]);
                config.offset = config.lowPeak * 1000.0 - config.slope * low[0];
                config.fwhm = (float) (2.3548 * low[1] * config.slope);
                if (Math.abs(config.offset - config.offsetNom) > config.offsetTolEv) {
                    result.returnCode = 305;
                    result.errorMsg = "Offset out of tolerance";
                } else if (Math.abs(config.slope - config.slopeNom) > config.slopeNom * config.slopeTolPercent / 100.0) {
                    result.returnCode = 304;
                    result.errorMsg = "Slope out of tolerance";
                } else if (Math.abs(config.fwhm - config.fwhmNom) > config.fwhmTolEv) {
                    result.returnCode = 303;
                    result.errorMsg = "FWHM out of tolerance";
                } else if (Math.abs(config.countRate - config.countRateNom) > config.countRateNom * config.countRateTolPercent / 100.0) {
                    result.returnCode = 302;
                    result.errorMsg = "Count rate out of tolerance";
                }
            }
            if (result.returnCode == 0) {
                mOffsetEv = config.offset;
                mSlopeEv = config.slope;
            }
            mEnergyCalibrationNeededCode = result.returnCode == 0 ? 1 : 0;
            synchronized (this) {
                config.numEnergyCals = ++mNumEnergyCals;
            }
            config.status = result.returnCode;
            result.energyCalConfig = new Gson().toJson(config);
            result.eCalSpectra = beam.toResponse(mOffsetEv, mSlopeEv);
            result.testDuration = System.currentTimeMillis() - start;
            sendJson(exchange, 200, mGson.toJson(result));
        } finally {
            endTest(test);
        }
    }
}
