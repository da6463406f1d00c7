/*
 * Supplies a set of outlier integers; as a Set it holds each value at most once.
 */
package com.jalradex.ngdata.model;

import java.util.Set;

public interface IOutlierProvider {
    public Set<Integer> getOutliers();
}
