/*
 * Builds and parses JSON request messages shaped as {header, data}. The header carries the
 * version, an id taken from a shared counter and a part number; the data block holds string-valued
 * properties. Request.Json handles the envelope, id assignment and typed getters. CreateDebugDocs
 * fills the data block with a debug upload's standard name, test id, condition code, code path and
 * spectrum, and reads them back. fillFrom replaces both header and payload with those of a
 * received message.
 */
package com.jalradex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

/**
 * Methods to build json request objects
 * 
 * A request consists of a header and a payload
 */
public class JSONRequests {
	/**
	 * Shared by every request in the process. The increment is done under the class lock because
	 * ++ on a volatile field is not atomic.
	 */
	private static volatile long lastGeneratedRequestID;

	static {
		lastGeneratedRequestID = 0;
	}

	static class Vocabulary {
		static final String HEADER = "header";
		static final String ID = "id";
		static final String PART = "part";
		static final String DATA = "data";
		static final String UNKNOWN = "unknown";
		static final String REQUEST = "request";
		static final String VERSION = "version";

		interface TubekV {
			String KEY_TUBE_KV = "tubekV";
		}

		interface Code {
			String PATH = "codePath";
		}

		interface Condition {
			String CODE = "conditioncode";
		}

		interface Spectrum {
			String DATA = "spectrum";
		}

		interface Test {
			String ID = "test.id";
		}

		interface Standard {
			String NAME = "standard.name";
		}

	}

	public static final String VERSION = "3.2";
	public static final String REQUEST = "request";

	public static class Request {
		/**
		 * base class that holds the header and the data payload of a request
		 * 
		 * subclasses append their payload to it.
		 */
		public static class Json {
			private JsonObject mHeader;
			private JsonObject mPayload;
			private String mFilledFrom = "";
			protected final Gson mGSON = new GsonBuilder()
					.create();
			protected final JsonParser mParser = new JsonParser();

			Json() {
				mHeader = new JsonObject();
				mHeader.addProperty(Vocabulary.VERSION, VERSION);
				// assign an id

				synchronized (JSONRequests.class) {
					// Ids start at "1" and are unique within the process until fillFrom replaces
					// the header.
					setID(Long.toString(++lastGeneratedRequestID));
				}
				setPartNumber(0);
				mPayload = new JsonObject();
			}

			public String getProperty(String key) {
				// The key must exist in the header. Gson returns null for an absent key, so
				// getAsString would then throw.
				String value = mHeader.get(key).getAsString();
				return value + "";
			}

			public String getVersion() {
				return getProperty(Vocabulary.VERSION);
			}

			public void setID(String id) {
				addProperty(Vocabulary.ID, id);
			}
			public String getID() {
				return getProperty(Vocabulary.ID);
			}
			public JsonObject getAsJson() {
				JsonObject request = new JsonObject();
				request.add(Vocabulary.HEADER, mHeader);
				request.add(Vocabulary.DATA, mPayload);
				return request;
			}
			public void fillFrom(HashMap<String, String> args) {
				if (args == null)
					throw new IllegalArgumentException(
							"null args for Request.JSON fill");
				// Expects the whole message as a string under the "request" key. toJsonString
				// later returns that same string, and returns "" until this overload has been
				// called.
				mFilledFrom = args.get(REQUEST);
				fillFrom(mFilledFrom);
			}
			public String toJsonString() {
				return mFilledFrom;
			}

			/**
			 * Load the bits and pieces of the request from the json string
			 * representation
			 * 
			 * @param json
			 */
			public void fillFrom(String json) {
				// The parsed message must contain both "header" and "data" objects. Both replace
				// the current ones, including the locally generated id.
				JsonElement jsonTree = mParser.parse(json);
				JsonObject jsonObject = jsonTree.getAsJsonObject();
				JsonElement headerTree = jsonObject.get(Vocabulary.HEADER);
				JsonElement dataTree = jsonObject.get(Vocabulary.DATA);
				mHeader = headerTree.getAsJsonObject();
				mPayload = dataTree.getAsJsonObject();

			}
			public Json setPartNumber(int n) {
				String part = Integer.toString(n);
				mHeader.addProperty(Vocabulary.PART, part);
				return this;
			}

			public int getPartNumber() {
				String n = getProperty(Vocabulary.PART);
				// Hmm, should throw an exception when invalid number?
				try {
					// Any parse failure, such as a missing or non-numeric part, gives -1 so that
					// logging never fails.
					return Integer.parseInt(n);
				} catch (Throwable x) {
					return -1;
				}
			}
			/**
			 * adds a new key value to the header of the JSON document
			 * 
			 * @param key
			 * @param value
			 * @return
			 */
			public Json addProperty(String key, String value) {
				mHeader.addProperty(key, value);
				return this;
			}

			public Json addDataProperty(String key, long value) {
				return addDataProperty(key, Long.toString(value));
			}

			public String getDataProperty(String key) {
				return mPayload.get(key).getAsString();
			}

			public Json addDataProperty(String key, String value) {
				// Every payload value is stored as a string. Concatenating with "" turns a null
				// value into the text "null".
				mPayload.addProperty(key, value + "");
				return this;
			}
			public Json addDataProperty(String key, JsonObject value) {
				return addDataProperty(key, value.toString());
			}
			public String getDataRequiredProperty(String key) {
				// A missing key and an explicit JSON null both end in IllegalStateException. The
				// int variant also throws NumberFormatException for non-numeric text.
				JsonElement element = mPayload.get(key);
				String retval = element == null ? null : element.getAsString();
				if (retval == null)
					throw new IllegalStateException("no " + key + "in request");
				return retval;
			}
			public int getDataRequiredIntProperty(String key) {
				String value = getDataRequiredProperty(key);
				return Integer.parseInt(value);
			}
			public String getKeyAndValue(String key) {
				// An absent key prints as "key=null" instead of throwing, which keeps
				// toLoggableString usable on partly filled requests.
				return key + "=" + (mPayload.has(key) ? getDataProperty(key) : null);
			}
			/**
			 * format this object as a string appropriate for transport,
			 * typically a json string
			 * 
			 * @return
			 */
			public String toTransportableString() {
				return getAsJson().toString();
			}

			/**
			 * format this object as a string safe for writing to the log
			 * 
			 * @return
			 */

			public String toLoggableString() {
				// For example, "Request CreateDebugDocs[5.0]" for id 5 and part 0.
				return "Request " + this.getClass().getSimpleName() + "["
						+ getID() + "." + Integer.toString(getPartNumber())
						+ "]";
			}

			@Override
			public String toString() {
				return toLoggableString();
			}
		}

		/**
		 * Create a request to upload documents for debugging
		 * 
		 * The data block holds the spectrum, the standard name, the test id,
		 * the condition code and the code path.
		 */
		public static class CreateDebugDocs extends Json {

			public Json create(String standardName, long testID,
					int conditionCode, String path, JsonObject spectraData)
							throws IllegalArgumentException {
				if (standardName == null || path == null || spectraData == null) {
					// Reports the first null in the order standardName, path, spectraData.
					String param = standardName == null ? "standardName" : path == null ? "path" : "spectraData";
					throw new IllegalArgumentException(
							"CreateDebugDocs received null " + param);
				}
				if (spectraData.size() == 0) {
					throw new IllegalArgumentException("empty spectra");
				}
				this.addDataProperty(Vocabulary.Standard.NAME, standardName);
				this.addDataProperty(Vocabulary.Test.ID,
						Long.toString(testID));

				this.addDataProperty(Vocabulary.Condition.CODE,
						Long.toString(conditionCode));
				this
				.addDataProperty(Vocabulary.Code.PATH, path);

				// The spectrum object is stored as its serialised text, so getSpectrumJsonString
				// returns a string that the caller must parse again.
				this.addDataProperty(Vocabulary.Spectrum.DATA, spectraData);
				return this;
			}
			public String getSpectrumJsonString()
					throws IllegalArgumentException {
				return getDataRequiredProperty(Vocabulary.Spectrum.DATA);
			}
			public int getConditionCode() {
				return getDataRequiredIntProperty(Vocabulary.Condition.CODE);
			}
			public String getStandardName() {
				return getDataRequiredProperty(Vocabulary.Standard.NAME);
			}
			public String getTubekV() {
				// A missing tube kV is reported as "-1" instead of making getDataRequiredProperty
				// throw.
				if (!getAsJson().getAsJsonObject(Vocabulary.DATA).has(Vocabulary.TubekV.KEY_TUBE_KV))
					return "-1";
				String value = getDataRequiredProperty(Vocabulary.TubekV.KEY_TUBE_KV);
				if (value != null)
					return value;
				return "-1";
			}
			public String getCodePath() {
				return getDataRequiredProperty(Vocabulary.Code.PATH);
			}
			public String getTestID() {
				return getDataRequiredProperty(Vocabulary.Test.ID);
			}
			@Override
			public String toLoggableString() {
				// Only the standard name, test id and condition code are appended, so the spectrum
				// payload never reaches the log.
				return super.toLoggableString()
						+ "["
						+ getKeyAndValue(Vocabulary.Standard.NAME)
						+ ","
						+ getKeyAndValue(Vocabulary.Test.ID)
						+ ","
						+ getKeyAndValue(Vocabulary.Condition.CODE)
						+ "]";
			}
		}
	}
}
