/*
 * Encodes and decodes discovery datagrams made of two marker bytes, 'R' and '2', followed by one
 * UBJSON array whose items are the packet fields in a fixed order. Requests carry the network API
 * version and user agent. Responses carry instrument type, serial, service port, API version and
 * database schema version. Each create method and its parse method must keep the same item order,
 * since parsing reads items by index.
 */
package com.jalradex.http;

import com.devsmart.ubjson.UBArray;
import com.devsmart.ubjson.UBReader;
import com.devsmart.ubjson.UBValueFactory;
import com.devsmart.ubjson.UBWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NetworkDiscoveryPacket {

    /**
     * Every packet starts with these two bytes, and the parse methods check them before decoding.
     */
    public static final byte MARGIC_BYTE1 = 'R';
    public static final byte MARGIC_BYTE2 = '2';

    public static class RequestNetworkPacket {
        public int networkApiVersion;
        public String userAgent;
    }

    public static class ResponseNetworkPacket {
        public int instrumentType;
        public String instrumentSerial;
        public int remoteServicePortNum;
        public int apiVersion;
        public int dbSchemaVersion;
    }

    public static byte[] createRequestPacket(RequestNetworkPacket networkPacket) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(MARGIC_BYTE1);
        byteArrayOutputStream.write(MARGIC_BYTE2);
        UBArray ubArray = UBValueFactory.createArray(UBValueFactory.createInt(networkPacket.networkApiVersion),
                UBValueFactory.createString(networkPacket.userAgent));
        UBWriter ubWriter = new UBWriter(byteArrayOutputStream);
        ubWriter.write(ubArray);
        ubWriter.close();
        byteArrayOutputStream.toByteArray();

        return byteArrayOutputStream.toByteArray();
    }

    public static RequestNetworkPacket parseRequestPacket(byte[] data, int offset, final int length) throws IOException{
        // A wrong marker throws an IOException with no message. An array with fewer than two bytes
        // from offset throws an index exception here instead.
        if(data[offset] != MARGIC_BYTE1 || data[offset + 1] != MARGIC_BYTE2){
            throw new IOException();
        }

        // length includes the two marker bytes, so the reader gets the length-2 bytes after them;
        // for example, a 20-byte packet at offset 0 is decoded from bytes 2 to 19. Only one value
        // is read, so trailing bytes are ignored.
        UBReader reader = new UBReader(new ByteArrayInputStream(data, offset + 2, length - 2));
        UBArray retval = reader.read().asArray();
        RequestNetworkPacket networkPacket = new RequestNetworkPacket();
        // Index 0 is the API version and index 1 the user agent, matching the order
        // createRequestPacket writes.
        networkPacket.networkApiVersion = retval.get(0).asInt();
        networkPacket.userAgent = retval.get(1).asString();
        return networkPacket;
    }

    public static byte[] createResponsePacket(ResponseNetworkPacket responseNetworkPacket) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(MARGIC_BYTE1);
        byteArrayOutputStream.write(MARGIC_BYTE2);
        UBArray ubArray = UBValueFactory.createArray(UBValueFactory.createInt(responseNetworkPacket.instrumentType),
                UBValueFactory.createString(responseNetworkPacket.instrumentSerial),
                UBValueFactory.createInt(responseNetworkPacket.remoteServicePortNum),
                UBValueFactory.createInt(responseNetworkPacket.apiVersion),
                UBValueFactory.createInt(responseNetworkPacket.dbSchemaVersion));
        UBWriter ubWriter = new UBWriter(byteArrayOutputStream);
        ubWriter.write(ubArray);
        ubWriter.close();

        // Closing a ByteArrayOutputStream has no effect, so the written bytes are still available
        // after the writer is closed.
        byte[] data = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return data;
    }

    public static ResponseNetworkPacket parseResponsePacket(byte[] data, int offset, final int length) throws IOException {
        if(data[offset] != MARGIC_BYTE1 || data[offset + 1] != MARGIC_BYTE2){
            throw new IOException();
        }

        UBReader reader = new UBReader(new ByteArrayInputStream(data, offset + 2, length - 2));
        UBArray retval = reader.read().asArray();
        ResponseNetworkPacket responseNetworkPacket = new ResponseNetworkPacket();
        // Indexes 0 to 4 follow the item order that createResponsePacket writes.
        responseNetworkPacket.instrumentType = retval.get(0).asInt();
        responseNetworkPacket.instrumentSerial = retval.get(1).asString();
        responseNetworkPacket.remoteServicePortNum = retval.get(2).asInt();
        responseNetworkPacket.apiVersion = retval.get(3).asInt();
        responseNetworkPacket.dbSchemaVersion = retval.get(4).asInt();

        return responseNetworkPacket;
    }
}
