/*
 * Enumerates four comparison states: None, Positive, Negative and Borderline.
 */
package com.jalradex;

public enum GradeComparisonState {
    None,
    Positive,
    Negative,
    Borderline,
}
