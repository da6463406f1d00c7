// Stand-in for the miniweb HTTP framework's annotation, which no registry serves:
// binds a method parameter to the named query parameter.
package com.devsmart.miniweb.handlers.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {
    String value();
}
