/*
 * Mutable holder of a name, a current value and a list of value options that starts empty.
 */
package com.jalradex.common;

import java.util.ArrayList;

public class TestMetaObj {
    public String mName;
    public String mValue;
    public ArrayList<String> mValueOptions = new ArrayList<>();
}
