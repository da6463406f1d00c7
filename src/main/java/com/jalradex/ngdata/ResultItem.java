/*
 * Stores one typed item of an analysis result as a row of the ResultItem table. The row links to
 * its Results row through analysisResult_id, with cascading delete. Each item carries an integer
 * type code, a name, three int slots, two double slots and one string slot, and callers decide
 * what the slots mean for each type. Equality and hashing depend only on the parent id, the type
 * and the name.
 */
package com.jalradex.ngdata;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IResultItem;

@DatabaseTable(tableName = "ResultItem")
public class ResultItem implements IResultItem {

    static final String TABLE_NAME = "ResultItem";

    static final String ID_COLUMN = "id";
    static final String ANALYSIS_RESULT_ID_COLUMN = "analysisResult_id";
    static final String TYPE_COLUMN = "type";

    /**
     * The id is generated on insert and is not copied by the copy constructor.
     */
    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * Deleting the Results row with this testId deletes the item too.
     */
    @DatabaseField(index = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    private int analysisResult_id;

    @DatabaseField
    private int type;

    @DatabaseField
    private String name;

    @DatabaseField
    private int iValue1;

    @DatabaseField
    private int iValue2;

    @DatabaseField
    private int iValue3;

    @DatabaseField
    private double dValue1;

    @DatabaseField
    private double dValue2;

    @DatabaseField
    private String sValue1;

    public ResultItem() {
    }

    /**
     * Copies type, name and all value slots but not the id or the parent id. The copy therefore
     * has parent id 0 and equals the original only if the original's parent id is also 0.
     */
    public ResultItem(ResultItem copy) {
        this.type = copy.getType();
        this.name = copy.getName();
        this.iValue1 = copy.getIValue1();
        this.iValue2 = copy.getIValue2();
        this.iValue3 = copy.getIValue3();
        this.dValue1 = copy.getDValue1();
        this.dValue2 = copy.getDValue2();
        this.sValue1 = copy.getSValue1();
    }

    public ResultItem(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Package-private, so only code in this package attaches an item to its result.
     */
    void setAnalysisResultId(int analysisResultId) {
        this.analysisResult_id = analysisResultId;
    }

    /**
     * Returns the parent result id stored in analysisResult_id.
     */
    public int getTestId() {
        return analysisResult_id;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIValue1(int value) {
        iValue1 = value;
    }

    @Override
    public int getIValue1() {
        return iValue1;
    }

    public void setIValue2(int value) {
        iValue2 = value;
    }

    @Override
    public int getIValue2() {
        return iValue2;
    }

    public void setIValue3(int value) {
        iValue3 = value;
    }

    @Override
    public int getIValue3() {
        return iValue3;
    }

    public void setDValue1(double value) {
        dValue1 = value;
    }

    @Override
    public double getDValue1() {
        return dValue1;
    }

    public void setDValue2(double value) {
        dValue2 = value;
    }

    @Override
    public double getDValue2() {
        return dValue2;
    }

    public void setSValue1(String value) {
        sValue1 = value;
    }

    @Override
    public String getSValue1() {
        return sValue1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ResultItem resultItem = (ResultItem) o;
        // Identity is parent, type and name; the value slots are ignored. Either name may be
        // null, and hashCode uses the same three fields.
        return analysisResult_id == resultItem.analysisResult_id && type == resultItem.type && Objects.equal(name, resultItem.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hashCode(analysisResult_id, type, name);
    }

}
