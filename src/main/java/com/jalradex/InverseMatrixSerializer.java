/*
 * Plain field-for-field data holders for a serialized inverse-matrix setup. The type defaults to
 * "v1" and createIdentity defaults to false; regions carry a name, min/max bounds and free-form
 * JSON parameters.
 */
package com.jalradex;

import com.google.gson.JsonObject;

public class InverseMatrixSerializer {
    static public class DataStruct {
        public static class RegionStruct {
            public String name;
            public double min;
            public double max;
            public JsonObject params;
        }

        public String type = "v1";
        public boolean createIdentity = false;
        public String[] samples;
        public int[] atomicElements;
        public RegionStruct[] regions;
        public double[] matrix;
        public double[] airRates;

        public RegionStruct comptonRegion;
        public double[] comptonFactors;
    }

}
