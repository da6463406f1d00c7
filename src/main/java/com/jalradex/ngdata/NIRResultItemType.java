/*
 * Lists the three kinds of item an NIR result can hold.
 */
package com.jalradex.ngdata;

public enum NIRResultItemType {
    FingerprintMatchResult,
    ScalarResult,
    MlModelResult
}
