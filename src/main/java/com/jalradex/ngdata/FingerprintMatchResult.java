/*
 * An immutable result of one fingerprint match that converts to and from a generic result item.
 * toResultItem packs the fields into numeric slots. fromResultItem reads the same slots back, and
 * returns null when the item has a different type or an unknown range code.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.IResultItem;

public class FingerprintMatchResult {
    private final int mWlRangeSel;
    private final int mFingerprintId;
    private final String mFingerprintName;
    private final double mMatchScore;
    private final int mConfidenceScore;

    public FingerprintMatchResult(int wlRangeSel, int fpId, String fingerprintName, double matchScore, int confidence) {
        mWlRangeSel = wlRangeSel;
        mFingerprintId = fpId;
        mFingerprintName = fingerprintName;
        mMatchScore = matchScore;
        mConfidenceScore = confidence;
    }

    public int getWlRange() {
        return mWlRangeSel;
    }

    public int getFingerprintId() {
        return mFingerprintId;
    }

    public String getFingerprintName() {
        return mFingerprintName;
    }

    public double getMatchScore() {
        return mMatchScore;
    }

    public int getConfidenceScore() {
        return mConfidenceScore;
    }

    public IResultItem toResultItem() {
        final int fpMatchType = NIRResultItemType.FingerprintMatchResult.ordinal();
        final ResultItem item = new ResultItem(fpMatchType, getFingerprintName());
        // Slot layout: IValue1 holds the range code, IValue2 the fingerprint id, DValue1 the match
        // score and IValue3 the confidence. fromResultItem depends on the same layout.
        item.setIValue1(getWlRange());
        item.setIValue2(getFingerprintId());
        item.setDValue1(getMatchScore());
        item.setIValue3(getConfidenceScore());
        return item;
    }

    public static FingerprintMatchResult fromResultItem(final IResultItem item) {
        final int fpMatchType = NIRResultItemType.FingerprintMatchResult.ordinal();
        // The lookup runs before the type check, so every item's IValue1 is looked up. The stored
        // value is the selector's getCode result rather than the raw slot.
        final RangeSelector wlRangeSel = RangeSelector.getRangeSelectorForCode(item.getIValue1());
        if (item.getType() != fpMatchType || wlRangeSel == null) return null;

        return new FingerprintMatchResult(wlRangeSel.getCode(), item.getIValue2(), item.getName(),
                item.getDValue1(), item.getIValue3());
    }
}
