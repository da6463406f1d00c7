// Stand-in for the miniweb HTTP framework's annotation, which no registry serves:
// on a method, its return value is the response body; on a parameter, it receives the request body.
package com.devsmart.miniweb.handlers.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Body {
}
