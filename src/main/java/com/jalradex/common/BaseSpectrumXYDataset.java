/*
 * Abstract JFreeChart dataset that holds named spectra in two parallel lists: the spectrum objects
 * of subclass-chosen type T, and their series keys at matching indices. Adding and removing update
 * both lists together and fire a dataset change so attached charts redraw. Subclasses supply the
 * x/y values and getValidRange. An add is refused for a null spectrum or name, for a duplicate
 * name, or once the spectrum cap is reached (unless the limit is ignored). Reaching the cap queues
 * a single message dialog on the Swing event thread.
 */
package com.jalradex.common;

import com.jalradex.BaseFrame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.xy.AbstractXYDataset;

//add a few common methods
public abstract class BaseSpectrumXYDataset<T> extends AbstractXYDataset {

    /**
     * The cap is tested with ==, so the check depends on additions stopping exactly at this count.
     */
    private static final int MAX_DISPLAYING_SPECTRA = 20;

    /**
     * Default sample rate and bounds for subclasses to use; removeAll resets the bounds to 0, but
     * it does not reset the rate.
     */
    protected double mSampleRate = 30;
    protected double mMin = 0;
    protected double mMax = 0;

    protected List<T> mSpectrum;
    protected List<String> mSpectrumKey;

    protected boolean mIgnoreSpectraLimit = false;
    
    /**
     * Keeps repeated refused adds from queuing more than one dialog; the queued task sets it back
     * after the dialog call returns.
     */
    private boolean mNotifyMaxSpectra = true;

    public BaseSpectrumXYDataset() {
        super();
        mSpectrum = new ArrayList<T>();
        mSpectrumKey = new ArrayList<String>();
    }

    public void setSampleRate(double sampleRate) {
        mSampleRate = sampleRate;
    }

    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.ASCENDING;
    }

    @Override
    public int getSeriesCount() {
        return mSpectrum.size();
    }

    @Override
    public Comparable<String> getSeriesKey(int series) {
        return mSpectrumKey.get(series);
    }
    
    public List<String> getAllSeriesKeys() {
        return mSpectrumKey;
    }

    public void removeAll() {
        mSpectrum.clear();
        mSpectrumKey.clear();
        mMax = 0;
        mMin = 0;
        fireDatasetChanged();
    }

    public void addSpectrum(T spectrum, String name) {

        // isMaxSpectraDisplayed comes last, so short-circuiting means a null or duplicate add
        // never triggers the dialog.
        if (spectrum == null || name == null || mSpectrumKey.contains(name) || isMaxSpectraDisplayed()) {
            return;
        }

        mSpectrum.add(spectrum);
        mSpectrumKey.add(name);

        fireDatasetChanged();
    }
    
    public void removeSpectrum(int index) {

        // A negative index, such as the -1 returned for an unknown name, is ignored; an index past
        // the end throws from List.remove.
        if (index >= 0) {
            mSpectrum.remove(index);
            mSpectrumKey.remove(index);
            
            fireDatasetChanged();
        }
    }
    
    
    public void removeSpectrum(String spectrumName) {

        // Names are unique because of the duplicate check in addSpectrum, so the first match is
        // the only one.
        int index = -1;
        for(int i=0; i<mSpectrumKey.size(); i++) {
            
            String name = mSpectrumKey.get(i);
            
            if(name.equals(spectrumName)) {
                index = i;
                break;
            }
        }
        
        removeSpectrum(index);
    }
    
    
    public T getSpectrumAt(int index) {
        return mSpectrum.get(index);
    }

    public abstract Range getValidRange(int seriesIndex);

    /**
     * Not a pure query: when it returns true it may also schedule the user-facing dialog.
     */
    public boolean isMaxSpectraDisplayed() {
        if (!mIgnoreSpectraLimit && getSeriesCount() == MAX_DISPLAYING_SPECTRA) {
            notifyMaxSpectra();
            return true;
        }

        return false;
    }

    public void setMin(double min) {
        mMin = min;
    }

    public void setMax(double max) {
        mMax = max;
    }
    
    private void notifyMaxSpectra() {
        if(mNotifyMaxSpectra) {
            mNotifyMaxSpectra = false;
            // The dialog is deferred to the event thread so this method can be called from any
            // thread without blocking the add.
            SwingUtilities.invokeLater(() -> {
                BaseFrame.showMessageDialog(String.format("Max %d spectrum displayed, can not show any more", MAX_DISPLAYING_SPECTRA));
                mNotifyMaxSpectra = true;
            });
        }
    }

}
