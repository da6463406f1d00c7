/*
 * Groups named constants for two peaks, each with VALUE and RANGE entries for amplitude, mean and
 * sigma. They are read as nested static fields; for example, GaussianConstants.FeKa316.Mean.VALUE
 * is 6400.0, and nothing here is computed.
 */
package com.jalradex.optimization.models;

public final class GaussianConstants {

    public final class FeKa316 {
        public final class Amplitude {
            public static final double VALUE = 9050.0;
            public static final double RANGE = 100.0;
        };

        public final class Mean {
            public static final double VALUE = 6400.0;
            public static final double RANGE = 50.0;
        };

        public final class Sigma {
            public static final double VALUE = 63.0;
            public static final double RANGE = 0.5;
        };
    }

    public final class MnKa316 {
        public final class Amplitude {
            public static final double VALUE = 789.0;
            public static final double RANGE = 50.0;
        };

        public final class Mean {
            public static final double VALUE = 5925.0;
            public static final double RANGE = 50.0;
        };

        public final class Sigma {
            public static final double VALUE = 68.9;
            public static final double RANGE = 0.5;
        };
    }



}
