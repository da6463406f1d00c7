package com.jalradex;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out double arrays and keeps freed ones for reuse, so repeated calculations do not
 * allocate new arrays each time. An array from alloc may be longer than asked for. Freed arrays
 * are kept only while the pool holds no more than the given number of doubles in total.
 */
public class DoubleArrayAllocator {

    private final long mMaxPooledDoubles;
    private final List<double[]> mPool = new ArrayList<>();
    private long mPooledDoubles;

    public DoubleArrayAllocator(long maxPooledDoubles) {
        mMaxPooledDoubles = maxPooledDoubles;
    }

    /**
     * The shortest pooled array of at least size entries, or a new one. Its contents are not
     * cleared.
     */
    public synchronized double[] alloc(int size) {
        int best = -1;
        for (int i = 0; i < mPool.size(); i++) {
            final int length = mPool.get(i).length;
            if (length >= size && (best < 0 || length < mPool.get(best).length)) {
                best = i;
            }
        }
        if (best < 0) {
            return new double[size];
        }
        final double[] retval = mPool.remove(best);
        mPooledDoubles -= retval.length;
        return retval;
    }

    public synchronized void free(double[] array) {
        if (mPooledDoubles + array.length <= mMaxPooledDoubles) {
            mPool.add(array);
            mPooledDoubles += array.length;
        }
    }
}
