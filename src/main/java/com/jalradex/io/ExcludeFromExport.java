/*
 * Marks fields to leave out of export; runtime retention lets Gson find it through reflection.
 */
package com.jalradex.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcludeFromExport{ }
