/*
 * Fetches InstrumentInfo from the analyzer's /instrument/instrumentinfo endpoint with an HTTP GET
 * and parses the JSON body through Gson with a registered InstrumentInfo deserializer. Each
 * instance owns its own HTTP client with 3-second timeouts and automatic retries disabled.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.JsonSerializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzerPinger
{
    static Logger logger = LoggerFactory.getLogger(AnalyzerPinger.class);

    protected Gson mGson;
    private CloseableHttpClient mHttpClient;

    public AnalyzerPinger()
    {
        // Seconds; applied as 3000 ms to connecting, leasing a pooled connection and waiting on
        // the socket, so an unreachable analyzer fails within a few seconds.
        int timeout = 3;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000).build();
        mHttpClient = HttpClientBuilder.create().setUserAgent("Analyzer v1.1").setDefaultRequestConfig(config).disableAutomaticRetries().build();

        mGson = new GsonBuilder().registerTypeAdapter(InstrumentInfo.class, new JsonSerializer.InstrumentInfoDeserializer()).create();
    }

    public InstrumentInfo getInstrument(String ipAddress, int port, String clientID) throws IOException
    {
        String baseUrl = "http://" + ipAddress + ":" + port;
        String url = String.format("%s/instrument/instrumentinfo?clientID=%s", baseUrl, clientID);
        HttpGet request = new HttpGet(url);

        // The response is closed on every path; the HTTP status is not inspected, so whatever body
        // arrives goes to Gson.
        try (CloseableHttpResponse response = mHttpClient.execute(request))
        {
            HttpEntity entity = response.getEntity();
            JsonReader reader = new JsonReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
            InstrumentInfo retval = mGson.fromJson(reader, InstrumentInfo.class);
            // Drains any unread body before the response closes, leaving the connection reusable
            // for the next poll.
            EntityUtils.consume(entity);
            return retval;
        }
    }
}
