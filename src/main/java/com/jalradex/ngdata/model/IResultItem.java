/*
 * A generic result entry with a type code, a name, and fixed slots for three ints, two doubles and
 * one string.
 */
package com.jalradex.ngdata.model;

public interface IResultItem
{
    int getType();
    String getName();
    int getIValue1();
    int getIValue2();
    int getIValue3();
    double getDValue1();
    double getDValue2();
    String getSValue1();
}
