/*
 * Contract for types that write a value to a byte stream and read it back.
 */
package com.jalradex.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {
    void serialize(T val, OutputStream os) throws IOException;
    T deserialize(InputStream is) throws IOException;
}
