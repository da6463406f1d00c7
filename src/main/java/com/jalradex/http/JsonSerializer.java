/*
 * Holds Gson deserializers for two HTTP payloads. One reads an instrument description's
 * analyzerType field and hands the whole object back to Gson as the matching subclass, rejecting
 * unknown types. The other builds an XRF acquire request field by field, leaving absent keys at
 * their defaults and giving each known params entry a fixed Java type.
 */
package com.jalradex.http;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jalradex.AcquisitionParams;
import com.jalradex.ApplicationType;
import com.jalradex.http.libz.LIBZInstrumentInfo;
import com.jalradex.http.nir.NIRInstrumentInfo;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFInstrumentInfo;

import java.lang.reflect.Type;
import java.util.HashMap;

public class JsonSerializer {

public static class InstrumentInfoDeserializer implements JsonDeserializer<InstrumentInfo> {
    @Override
    public InstrumentInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObj = json.getAsJsonObject();
        // The type tag is read first because it chooses the target class; for example, 1 decodes
        // as XRFInstrumentInfo.
        final int analyzerType = jsonObj.get("analyzerType").getAsInt();
        switch (analyzerType) {
            case InstrumentInfo.LIBZ:
                return context.deserialize(json, LIBZInstrumentInfo.class);
            case InstrumentInfo.XRF:
                return context.deserialize(json, XRFInstrumentInfo.class);
            case InstrumentInfo.NIR:
                return context.deserialize(json, NIRInstrumentInfo.class);
            // Any value outside 0 to 2 ends parsing with an error instead of returning a
            // base-class object.
            default:
                throw new JsonParseException("Unknown Analyzer Type");
        }
    }
}

public static class XRFAcquireRequestDeserializer implements JsonDeserializer<XRFAcquireRequest>{

    @Override
    public XRFAcquireRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        final JsonObject jsonObj = json.getAsJsonObject();
        final XRFAcquireRequest retval = new XRFAcquireRequest();

        // The json parameter is reused as a cursor for each child that is looked up. A null result
        // means the key is absent, so the field keeps its default.
        json = jsonObj.get("gradeMatchLibraryName");
        if(json != null){
            retval.gradeMatchLibraryName = context.deserialize(json, String.class);
        }

        json = jsonObj.get("conditions");
        if(json != null){
            retval.conditions = context.deserialize(json, AcquisitionParams[].class);
        }

        json = jsonObj.get("appType");
        if(json != null){
            retval.appType = context.deserialize(json, ApplicationType.class);
        }

        json = jsonObj.get("saveAcquisition");
        if(json != null){
            retval.saveAcquisition = context.deserialize(json, boolean.class);
        }

        json = jsonObj.get("params");
        if(json != null) {

            retval.params = new HashMap<String, Object>();

            // Only the keys below are copied into params, and other keys inside params are
            // dropped. A params value that is not an object makes getAsJsonObject throw.
            final JsonObject paramsObj = json.getAsJsonObject();
            json = paramsObj.get("desc");
            if(json != null) {
                retval.params.put("desc", context.deserialize(json, String.class));
            }
            json = paramsObj.get("FPModel");
            if(json != null) {
                retval.params.put("FPModel", context.deserialize(json, String.class));
            }
            json = paramsObj.get("fingerprintLib");
            if(json != null) {
                retval.params.put("fingerprintLib", context.deserialize(json, String.class));
            }
            json = paramsObj.get("empiricalConfig");
            if(json != null) {
                // empiricalConfig is decoded into its own nested type, so its structure is kept
                // rather than stored as a generic map.
                retval.params.put("empiricalConfig", context.deserialize(json, XRFAcquireRequest.EmpiricalConfig.class));
            }
            json = paramsObj.get("elementList");
            if(json != null) {
                retval.params.put("elementList", context.deserialize(json, int[].class));
            }
            json = paramsObj.get("modelName");
            if(json != null) {
                retval.params.put("modelName", context.deserialize(json, String.class));
            }
            json = paramsObj.get("beamtimeVal");
            if(json != null) {
                retval.params.put("beamtimeVal", context.deserialize(json, String.class));
            }
            json = paramsObj.get("conditionCode");
            if(json != null) {
                retval.params.put("conditionCode", context.deserialize(json, String.class));
            }
            json = paramsObj.get("testType");
            if(json != null) {
                // Explicit target types keep values concrete in the Object-valued map; for
                // example, "testType": 3 is stored as an Integer rather than Gson's default Double
                // for untyped numbers.
                retval.params.put("testType", context.deserialize(json, int.class));
            }
            json = paramsObj.get("isCalibration");
            if(json != null) {
                retval.params.put("isCalibration", context.deserialize(json, boolean.class));
            }
        }

        json = jsonObj.get("isMatrixIDFinished");
        if(json != null){
            retval.isMatrixIDFinished = context.deserialize(json, boolean.class);
        }

        json = jsonObj.get("rohsAutoPolymerRequest");
        if(json != null){
            // A nested request is decoded through the context as another XRFAcquireRequest, so it
            // can carry its own params and nested request in turn.
            retval.rohsAutoPolymerRequest = context.deserialize(json, XRFAcquireRequest.class);
        }

        return retval;
    }
}
}
