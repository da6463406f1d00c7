/*
 * ORMLite row storing the value a single analysis result holds for one template field, together
 * with an optional value id and value type. The result link is an indexed column declared with ON
 * DELETE CASCADE against Results(testId). Deleting a result row therefore removes its stored
 * values.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = TestInfoValue.TABLE_NAME)
class TestInfoValue implements Serializable {

    static final String TABLE_NAME = "TestInfoValue";
    static final String ANALYSIS_RESULT_ID_COLUMN = "analysisResult_id";
    static final String TEST_INFO_TEMPLATE_FIELD_ID_COLUMN = "testInfoTemplateField_id";
    static final String ID_COLUMN = "id";
    static final String VALUE_COLUMN = "value";
    static final String VALUE_ID_COLUMN = "valueId";
    static final String VALUE_TYPE_COLUMN = "valueType";

    @DatabaseField(generatedId = true)
    long id;
    /**
     * Indexed for lookups by result; kept private, so it is written through setAnalysisResultId
     * and read through getTestId.
     */
    @DatabaseField(index = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    private int analysisResult_id;
    /**
     * A plain int id rather than an ORMLite foreign object, so no template field is loaded with
     * the value.
     */
    @DatabaseField
    int testInfoTemplateField_id;
    @DatabaseField
    String value;
    @DatabaseField
    Long valueId;
    @DatabaseField
    Integer valueType;

    /**
     * Used by ORMLite when it loads rows. The -1 marks that no template field is set yet, and
     * value starts as an empty string, not null.
     */
    TestInfoValue() {
        testInfoTemplateField_id = -1;
        value = "";
        valueId = null;
        valueType = null;
    }

    TestInfoValue(int testInfoTemplateFieldId, String infoValue, Integer valueType, Long valueId) {
        this.testInfoTemplateField_id = testInfoTemplateFieldId;
        this.value = infoValue;
        this.valueId = valueId;
        this.valueType = valueType;
    }

    void setAnalysisResultId(int analysisResultId) {
        this.analysisResult_id = analysisResultId;
    }

    /**
     * Returns the analysis result id under the name testId, matching the Results(testId) column it
     * references.
     */
    int getTestId() {
        return analysisResult_id;
    }
}
