/*
 * Declares the instrument-facing HTTP routes bound by miniweb annotations. Query parameters map
 * onto method arguments, and methods marked @Body send their return value as the response body.
 */
package com.jalradex.http;

import com.devsmart.miniweb.handlers.controller.Body;
import com.devsmart.miniweb.handlers.controller.RequestMapping;
import com.devsmart.miniweb.handlers.controller.RequestParam;
import com.devsmart.miniweb.utils.RequestMethod;

import org.apache.http.HttpResponse;

public interface InstrumentController {


    @RequestMapping(value="instrumentinfo", method=RequestMethod.GET)
    @Body
    InstrumentInfo getInstrumentInfo(@RequestParam("clientID") String clientId);

    @RequestMapping(value="i2c/read", method=RequestMethod.GET)
    @Body
    byte[] readI2c(@RequestParam("address") int address, @RequestParam("reg") int reg, @RequestParam("size") int size);

    /**
     * Address and reg come from the query string, while the bytes to write come from the request
     * body.
     */
    @RequestMapping(value="i2c/write", method=RequestMethod.POST)
    @Body
    int writeI2c(@RequestParam("address") int address, @RequestParam("reg") int reg, @Body byte[] data);

    @RequestMapping(value="cancel", method=RequestMethod.GET)
    @Body
    void cancel(@RequestParam("clientID") String clientId, HttpResponse response);

    @RequestMapping(value="screenshot", method=RequestMethod.GET)
    void takeScreenShot(HttpResponse response);

}
