/*
 * Declares the database sync routes for miniweb controller mapping, a GET "pull" and a PUT "push".
 * Each receives the raw request and response, so implementations read and write payloads directly.
 */
package com.jalradex.http;

import com.devsmart.miniweb.handlers.controller.RequestMapping;
import com.devsmart.miniweb.utils.RequestMethod;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface DatabaseControllerInf {


    @RequestMapping(value="pull", method= RequestMethod.GET)
    void pull(HttpRequest request, HttpResponse response);

    @RequestMapping(value="push", method=RequestMethod.PUT)
    void push(HttpRequest request, HttpResponse response);

}
