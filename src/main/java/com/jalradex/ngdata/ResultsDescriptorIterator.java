/*
 * Wraps an ORMLite CloseableIterator over AnalysisResultDescriptor rows. hasNext, next and close
 * pass straight through to it. Callers should close this iterator to release the underlying
 * database cursor.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.dao.CloseableIterator;
import com.jalradex.ngdata.model.IResultsDescriptorIterator;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultsDescriptorIterator implements IResultsDescriptorIterator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResultsDescriptorIterator.class.getSimpleName());

    private CloseableIterator<AnalysisResultDescriptor> mIterator;

    ResultsDescriptorIterator(CloseableIterator<AnalysisResultDescriptor> iterator) {
        mIterator = iterator;
    }

    @Override
    public void close() throws IOException {
        mIterator.close();
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    @Override
    public AnalysisResultDescriptor next() {
        return mIterator.next();
    }

    @Override
    public AnalysisResultDescriptor getResultByIndex(int index) {
        AnalysisResultDescriptor result = null;
        try {
            // moveAbsolute repositions the same cursor that next reads from. A SQLException is
            // only logged, and null is returned.
            result = mIterator.moveAbsolute(index);
        } catch (SQLException e) {
            LOGGER.error("unable to load test result : " + e.getMessage());
        }
        return result;
    }

}
