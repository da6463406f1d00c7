/*
 * An empty class with no fields, methods or constructors declared.
 */
package com.jalradex;

public class SpectrumSampler {
}
