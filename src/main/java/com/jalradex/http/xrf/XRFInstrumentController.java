/*
 * Declares the HTTP endpoints that an XRF instrument exposes on top of InstrumentController, with
 * annotations binding the paths, HTTP methods, request parameters and bodies to each method. The
 * dpp endpoints pass raw command codes and byte payloads through and return reply bytes or an int.
 * acquire, acquireRaw and energyCal return void, so their implementations must answer through the
 * HttpResponse they receive.
 */
package com.jalradex.http.xrf;

import com.devsmart.miniweb.handlers.controller.Body;
import com.devsmart.miniweb.handlers.controller.RequestMapping;
import com.devsmart.miniweb.handlers.controller.RequestParam;
import com.devsmart.miniweb.utils.RequestMethod;
import com.jalradex.http.InstrumentController;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface XRFInstrumentController extends InstrumentController {

    @RequestMapping(value="dpp/cmd", method= RequestMethod.POST)
    @Body
    public byte[] dppCommand(HttpRequest request, @RequestParam("command") int command,@Body byte []body, HttpResponse response);
    
    /**
     * Works like dppCommand but also takes an rspLen request parameter, which is passed in as
     * responseLen.
     */
    @RequestMapping(value="dpp/cmd2", method= RequestMethod.POST)
    @Body
    public byte[] dppCommand2(HttpRequest request, @RequestParam("command") int command, @RequestParam("rspLen") int responseLen, @Body byte []body, HttpResponse response);

    @RequestMapping(value = "dpp/start")
    @Body
    public int startDpp(HttpRequest request, HttpResponse response);

    @RequestMapping(value = "dpp/stop")
    @Body
    public int stopDpp(HttpRequest request, HttpResponse response);

    @RequestMapping(value = "dpp/spectrum")
    @Body
    public XRFSpectrumResponse getSpectrum(HttpRequest request);

    @RequestMapping(value = "dpp/setbaud")
    @Body
    public int setDPPBaud(@RequestParam("baud") int baud);

    @RequestMapping(value = "acquireRaw", method = RequestMethod.POST)
    public void acquireRaw(HttpRequest request, HttpResponse response, @Body XRFAcquireRequest acquireRequest, @RequestParam("clientID") String clientID);

    /**
     * acquire takes a mode parameter in addition to what acquireRaw takes; both read the
     * XRFAcquireRequest from the request body.
     */
    @RequestMapping(value = "acquire", method = RequestMethod.POST)
    public void acquire(HttpRequest request, HttpResponse response, @Body XRFAcquireRequest acquireRequest, @RequestParam("mode") String mode, @RequestParam("clientID") String clientID);

    @RequestMapping(value = "energycal", method = RequestMethod.POST)
    public void energyCal(HttpRequest request, HttpResponse response);

}
