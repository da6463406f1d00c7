/*
 * A mutable element assay that pairs an atomic number with a percent and its uncertainty.
 */
package com.jalradex.ngdata.model;

public interface IAssay
{
    int getAtomicNumber();

    void setAtomicNumber(int atomicNumber);

    double getPercent();

    void setPercent(double percent);

    double getUncertainty();

    void setUncertainty(double uncertainty);
}
