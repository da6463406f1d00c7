/*
 * Pairs an app type name with a formula name, with value equality on both strings so items can be
 * compared and placed in hash collections.
 */
package com.jalradex.export.template;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class FormulaItem implements Serializable {
    private String mAppTypeName;
    private String mFormulaName;

    public FormulaItem(@Nonnull String appTypeName, @Nonnull String formulaName) {
        mAppTypeName = appTypeName;
        mFormulaName = formulaName;
    }

    public String getAppTypeName() {
        return mAppTypeName;
    }

    public void setAppTypeName(String appTypeName) {
        mAppTypeName = appTypeName;
    }


    public String getFormulaName() {
        return mFormulaName;
    }

    public void setFormulaName(String formulaName) {
        mFormulaName = formulaName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FormulaItem)) return false;

        FormulaItem that = (FormulaItem) o;

        return mAppTypeName.equals(that.mAppTypeName) && mFormulaName.equals(that.mFormulaName);
    }

    @Override
    public int hashCode() {
        // Seeds with 5 and folds in each field with the factor 31; if both strings hashed to 0,
        // the result would be 31 * (31 * 5) = 4805.
        int result = 5;
        result = 31 * result + mAppTypeName.hashCode();
        result = 31 * result + mFormulaName.hashCode();
        return result;
    }
}
