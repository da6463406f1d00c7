/*
 * Key name under which disabled tests are stored in curve metadata.
 */
package com.jalradex.common;

public class CurveMetadataKeys {
    
    public static final String DISABLED_TESTS = "disabledTests";

}
