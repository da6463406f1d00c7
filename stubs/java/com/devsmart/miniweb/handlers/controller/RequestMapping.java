// Stand-in for the miniweb HTTP framework's annotation, which no registry serves:
// maps a controller method to an HTTP path and method.
package com.devsmart.miniweb.handlers.controller;

import com.devsmart.miniweb.utils.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RequestMapping {
    String value();

    RequestMethod method() default RequestMethod.GET;
}
