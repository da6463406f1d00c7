/*
 * Lists the orders a set of elements can be sorted in.
 */
package com.jalradex;

public enum ElementSortOrder {
    AtomicNumber,
    Concentration,
    Name,
    Symbol,
    Custom;
}
