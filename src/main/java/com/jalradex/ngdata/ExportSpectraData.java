/*
 * Plain holder for x and y spectrum arrays plus extra named text columns.
 */
package com.jalradex.ngdata;

public class ExportSpectraData
{
    public double[] xValues;
    public double[] yValues;
    public String[] otherColHeaders;
    public String[][] otherColValues;
}
