/*
 * Gson adapters that write an AtomicElement as a bare JSON string holding its symbol and read one
 * back by looking that symbol up, so the element round-trips through its symbol alone.
 */
package com.jalradex.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.jalradex.AtomicElement;

import java.lang.reflect.Type;

public class JsonSerializer {

    public static class AtomicElementSerializer implements com.google.gson.JsonSerializer<AtomicElement> {
        @Override
        public JsonElement serialize(AtomicElement src, Type typeOfSrc, JsonSerializationContext context) {
            // Only the symbol is written; no other field of the element goes into the JSON.
            return new JsonPrimitive(src.symbol);
        }
    }

    public static class AtomicElementDeserializer implements JsonDeserializer<AtomicElement> {

        @Override
        public AtomicElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return AtomicElement.getElementBySymbol(json.getAsString());
        }
    }
}
