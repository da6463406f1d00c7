/*
 * Iterates analysis results with access by index, a change listener and a collection of outlier
 * ids; close it after use.
 */
package com.jalradex.ngdata.model;

import java.io.Closeable;
import java.util.Collection;
import java.util.Iterator;

public interface IResultsIterator extends Iterator<IAnalysisResult>, Closeable
{
    void setChangeListener(ChangeListener listener);

    IAnalysisResult getResultByIndex(int index);

	void setOutlierIds(Collection<Integer> outlierIds);

	interface ChangeListener{
        void onResultsChanged();
    }
}
