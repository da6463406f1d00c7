/*
 * Serializable value object that ties an application type name and a dimension name to a unit
 * string. Equality and hashing cover all three strings, so items with the same three values
 * collapse into one entry in hash sets and maps.
 */
package com.jalradex.export.template;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class UnitItem implements Serializable {

    private String mAppTypeName;
    private String mUnit;
    private String mDimensionName;

    public UnitItem(@Nonnull String appTypeName, @Nonnull String dimensionName, @Nonnull String unit) {
        mAppTypeName = appTypeName;
        mDimensionName = dimensionName;
        mUnit = unit;
    }

    /**
     * Copies the three string references; strings are immutable, so later setter calls on either
     * object never affect the other.
     */
    public UnitItem(UnitItem unitItem) {
        this.mAppTypeName = unitItem.mAppTypeName;
        this.mDimensionName = unitItem.mDimensionName;
        this.mUnit = unitItem.mUnit;
    }

    public String getAppTypeName() {
        return mAppTypeName;
    }

    public void setAppTypeName(String appTypeName) {
        mAppTypeName = appTypeName;
    }

    public String getDimensionName() {
        return mDimensionName;
    }

    public void setDimensionName(String dimensionName) {
        mDimensionName = dimensionName;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (!(o instanceof UnitItem)) return false;

        UnitItem that = (UnitItem) o;

        return mAppTypeName.equals(that.mAppTypeName) && mDimensionName.equals(that.mDimensionName) && mUnit.equals(that.mUnit);
    }

    /**
     * Folds the three fields with seed 5 and multiplier 31; string hashes 1, 2, 3 give
     * ((5*31+1)*31+2)*31+3 = 149981. Setters change this value, so change fields only while the
     * item sits outside hash collections.
     */
    @Override
    public int hashCode() {
        int result = 5;
        result = 31 * result + mAppTypeName.hashCode();
        result = 31 * result + mDimensionName.hashCode();
        result = 31 * result + mUnit.hashCode();
        return result;
    }

}
