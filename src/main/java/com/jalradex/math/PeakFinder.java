package com.jalradex.math;

import com.google.common.collect.Collections2;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds local maxima, measures each one's prominence and its width at half prominence, then keeps
 * peaks above the prominence and width thresholds. The getters read the peaks from the last
 * findPeaks or findPeakCenters call, so one of those must run first.
 */
public class PeakFinder
{

    //list of peaks to keep track of positions and prominence values, updated every call
    private List<Peak> mPeaks;

    private int mWindowLen;
    private float mProminence;
    private float mHeight;
    private float mWidth;

    ////////////////////////////////////
    //Peak class definition
    ////////////////////////////////////
    private static class Peak {
        int mIndex;
        float mProminence;
        int mLeftBase;
        int mRightBase;
        float mWidth;
        float mCenter;

        Peak(int index) {
            mIndex = index;
        }

        int getIndex() { return mIndex; }
        float getProminence() { return mProminence; }
        float getWidth() { return mWidth; }
        float getCenter() { return mCenter; }
    }

    ////////////////////////////////////
    //Parameter setters
    ////////////////////////////////////

    public void setWindowLen( int windowLen )
    {
        mWindowLen = windowLen;
    }
    public void setProminence( float prominence )
    {
        mProminence = prominence;
    }
    public void setHeight(float height)
    {
        mHeight = height;
    }
    public void setWidth(float width)
    {
        mWidth = width;
    }

    ////////////////////////////////////
    //Private methods
    ////////////////////////////////////

    private List<Peak> findLocalMaxima( final float[] data )
    {
        List<Peak> peaks = new ArrayList<Peak>();

        // The first and last samples are never peaks, so arrays shorter than three give none.
        int iMax = data.length - 1;
        for (int i = 1; i < iMax; i++) {
            if (data[i - 1] < data[i]) {
                int iAhead = i + 1;
                // Stops at the last index so data[iAhead] stays in bounds. A plateau that runs
                // into the last sample is not a peak.
                while(iAhead < iMax && data[iAhead] == data[i])
                    iAhead++;

                if (data[iAhead] < data[i]) {
                    // A flat top reports its middle index. Example: {0,2,2,2,1} gives index 2.
                    int midpoint = (i + (iAhead - 1)) / 2;

                    // Center is the average of start and end positions
                    peaks.add(new Peak(midpoint));
                    // Skips the rest of the plateau so it is not found again.
                    i = iAhead;
                }
            }
        }

        return peaks;
    }

    private void calculateProminence( final float[] data, final List<Peak> peaks )
    {
        // For each peak, we find adjacent lower values within the specified
        // window. We then find the minimum for each of those regions. The
        // prominence is the difference between between the peak value and
        // the smaller of those minimum values.
        for( Peak p : peaks )
        {
            int iMin = 0;
            int iMax = data.length - 1;

            final float peakValue = data[p.mIndex];

            // The window applies only above 2, with half of it on each side of the peak.
            if(mWindowLen > 2) {
                iMin = Math.max(p.mIndex - mWindowLen/2, iMin);
                iMax = Math.min(p.mIndex + mWindowLen/2, iMax);
            }

            // Search to the left of the peak for values that are less.
            // If we can go that far without another peak, the current
            // minimum is the left base.
            float lMin = peakValue;
            int i;
            p.mLeftBase = p.mIndex;

            // The walk stops at the first sample higher than the peak, so the base never lies
            // beyond a taller neighbour.
            for (i = p.mIndex; iMin <= i && data[i] <= peakValue; i--) {
                if (data[i] < lMin) {
                    lMin = data[i];
                    p.mLeftBase = i;
                }
            }

            // Do the same going right
            float rMin = peakValue;
            p.mRightBase = p.mIndex;
            for (i = p.mIndex; i <= iMax && data[i] <= peakValue; i++) {
                if (data[i] < rMin) {
                    rMin = data[i];
                    p.mRightBase = i;
                }
            }

            // Uses the higher of the two minima. Example: peak 10 with minima 2 and 5 gives
            // prominence 5.
            p.mProminence = peakValue - Math.max(lMin, rMin);
        }
    }

    private void calculateWidth( final float[] data, final List<Peak> peaks )
    {
        for( Peak p : peaks)
        {
            int iMin = p.mLeftBase;
            int iMax = p.mRightBase;

            // The search is bounded by the bases found for prominence.
            float h = data[p.mIndex] - p.mProminence * 0.5f;

            // Linearly interpolate to find the left edge intercept
            int i;
            for (i = p.mIndex; iMin < i && h < data[i]; i--)
            { }

            float leftIp = i;
            if (data[i] < h)
            {
                // Fraction between sample i and i+1 where the line crosses h. Example: data[i]=3,
                // data[i+1]=7, h=5 gives i + 0.5.
                leftIp += (h - data[i]) / (data[i + 1] - data[i]);
            }

            // Same for the right edge intercept
            for (i = p.mIndex; i < iMax && h < data[i]; i++)
            { }

            float rightIp = i;
            if (data[i] < h)
            {
                rightIp -= (h - data[i]) / (data[i - 1] - data[i]);
            }

            // Width and center are in fractional sample units.
            p.mWidth = rightIp - leftIp;
            p.mCenter = leftIp + p.mWidth/2;
        }
    }

    ////////////////////////////////////
    //Interface method & helper functions
    ////////////////////////////////////

    public int[] findPeaks( final float[] data, boolean shouldSort )
    {
        mPeaks = findLocalMaxima(data);

        calculateProminence( data, mPeaks );

        calculateWidth(data, mPeaks);

        // Filter peaks based on prominence and width
        List<Peak> peaks = new ArrayList<Peak>( Collections2.filter(mPeaks, p -> p.mProminence > mProminence) );
        // Also replaces the stored peaks, so the getters follow this call.
        peaks = new ArrayList<Peak>( Collections2.filter(peaks, p -> p.mWidth > mWidth) );

        // Sort by peak height, highest first
        if(shouldSort)
            Collections.sort(peaks, (a, b) -> Float.compare(data[b.mIndex], data[a.mIndex]));

        // Convert to arrays
        return Ints.toArray( Collections2.transform(peaks, Peak::getIndex) );
    }


    public float[] findPeakCenters( final float[] data, boolean shouldSort )
    {
        mPeaks = findLocalMaxima(data);

        calculateProminence( data, mPeaks );

        calculateWidth(data, mPeaks);

        // Filter peaks based on prominence and width
        List<Peak> peaks = new ArrayList<Peak>( Collections2.filter(mPeaks, p -> p.mProminence > mProminence) );
        peaks = new ArrayList<Peak>( Collections2.filter(peaks, p -> p.mWidth > mWidth) );

        // Sort by peak height, highest first
        if(shouldSort)
            Collections.sort(peaks, (a, b) -> Float.compare(data[b.mIndex], data[a.mIndex]));

        // Convert to arrays
        return Floats.toArray( Collections2.transform(peaks, p -> p.mCenter ) );
    }


    /**
     * The order is by ascending index even after a sorted find, and the filter uses the current
     * thresholds.
     */
    public float[] getProminences()
    {
        // Filter peaks based on prominence and width
        List<Peak> peaks = new ArrayList<Peak>( Collections2.filter(mPeaks, p -> p.mProminence > mProminence) );
        peaks = new ArrayList<Peak>( Collections2.filter(peaks, p -> p.mWidth > mWidth) );

        // Convert to arrays
        return Floats.toArray( Collections2.transform(peaks, Peak::getProminence) );
    }


    public float[] getWidths()
    {
        // Filter peaks based on prominence and width
        List<Peak> peaks = new ArrayList<Peak>( Collections2.filter(mPeaks, p -> p.mProminence > mProminence) );
        peaks = new ArrayList<Peak>( Collections2.filter(peaks, p -> p.mWidth > mWidth) );

        // Convert to arrays
        return Floats.toArray( Collections2.transform(peaks, Peak::getWidth) );
    }

    /**
     * Searches all peaks, including filtered-out ones. Returns 0 when no peak has this index.
     */
    public float getWidthForIndex( final int index )
    {
        for( Peak peak : mPeaks )
        {
            if( peak.mIndex == index )
                return peak.mWidth;
        }

        return 0.0f;
    }
}
