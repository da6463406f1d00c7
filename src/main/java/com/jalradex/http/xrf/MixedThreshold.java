/*
 * Pairs an element name with a percent value; toString is provided for logging.
 */
package com.jalradex.http.xrf;

public class MixedThreshold {
    public String element;
    public double percent;

    @Override
    public String toString() {
        return "MixedThreshold{" +
                "element='" + element + '\'' +
                "percent=" + percent +
                '}';
    }
}
