/*
 * Records a directed link from one result to another, with a link type and a long date value. The
 * two link types defined are AVG_TYPE and CAL_CHECK_TYPE. resultId and linkedResultId form a
 * unique combination, so one pair can hold only one link, whatever its type. Deleting the Results
 * row named by resultId removes the link.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ResultLinks")
public class ResultLinks {

    static final String TABLE_NAME = "ResultLinks";
    static final String RESULT_ID_COLUMN_NAME = "resultId";
    static final String LINK_TYPE_COLUMN_NAME = "linkType";

    public static final int AVG_TYPE = 1;
    public static final int CAL_CHECK_TYPE = 2;

    @DatabaseField
    private int linkType;

    @DatabaseField(index = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    private int resultId;

    /**
     * Unlike resultId, this column has no foreign key definition, so deleting the linked result
     * does not cascade here.
     */
    @DatabaseField(uniqueCombo = true)
    private int linkedResultId;

    @DatabaseField
    private long resultDate;

    public void setLinkedResultId(int linkedResultId) {
        this.linkedResultId = linkedResultId;
    }

    public int getLinkedResultId() {
        return linkedResultId;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public int getResultId() {
        return resultId;
    }

    public void setResultDate(long resultDate) {
        this.resultDate = resultDate;
    }

    public long getResultDate() {
        return resultDate;
    }

    public void setLinkType(int type) {
        linkType = type;
    }

    public int getLinkType() {
        return linkType;
    }

}
