// Stand-in for the miniweb HTTP framework's enum, which no registry serves: the HTTP methods a mapping takes.
package com.devsmart.miniweb.utils;

public enum RequestMethod {
    GET, POST, PUT
}
