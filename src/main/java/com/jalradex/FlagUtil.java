package com.jalradex;

/**
 * Bit-mask helpers for int flag words.
 */
public final class FlagUtil {

    /** True when any bit of flag is set in flags. */
    public static boolean isFlagSet(int flags, int flag) {
        return (flags & flag) != 0;
    }

    public static int setFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int removeFlag(int flags, int flag) {
        return flags & ~flag;
    }

    private FlagUtil() {}
}
