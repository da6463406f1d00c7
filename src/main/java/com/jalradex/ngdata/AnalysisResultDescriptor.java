/*
 * Maps a subset of the same Results table that AnalysisResult uses (testId, type, date, modelName
 * and isAvg), so a result can be listed by id, type, date and model without loading the rest of
 * its row. ORMLite fills it through the no-argument constructor, or it can be built directly from
 * values.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.IAnalysisResultDescriptor;

@DatabaseTable(tableName = AnalysisResult.TABLE_NAME)
public class AnalysisResultDescriptor
        implements IAnalysisResultDescriptor {

    @DatabaseField
    private int testId;

    @DatabaseField
    private int type;

    @DatabaseField
    private long date;

    @DatabaseField
    private String modelName;

    @DatabaseField
    private boolean isAvg;

    public AnalysisResultDescriptor() {}

    public AnalysisResultDescriptor(int aType, int id, long aDate, String model, boolean isAverage) {
        this.type = aType;
        this.testId = id;
        this.date = aDate;
        this.modelName = model;
        this.isAvg = isAverage;
    }

    @Override
    public int getTestId() {
        return testId;
    }

    @Override
    public long getDate() {
        return date;
    }

    /**
     * Uses the same ordinal lookup as AnalysisResult.getType: the stored type must be a valid
     * ApplicationType ordinal, or this throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public ApplicationType getType() {
        return ApplicationType.values()[type];
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public boolean isAverageResult() {
        return isAvg;
    }
}
