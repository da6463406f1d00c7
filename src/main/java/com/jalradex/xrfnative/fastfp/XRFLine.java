/*
 * Immutable pair of an atomic number and a line type code, with codes 0 to 3 named below; the
 * constructor checks neither value.
 */
package com.jalradex.xrfnative.fastfp;

public final class XRFLine {

    //Line types
    public static final int LINE_KA = 0;
    public static final int LINE_KB = 1;
    public static final int LINE_LA = 2;
    public static final int LINE_LB = 3;

    public final int atomicNum;
    public final int line;

    public XRFLine(int atomicNum, int line) {
        this.atomicNum = atomicNum;
        this.line = line;
    }
}
