/*
 * ORMLite row holding one value, or option, of a template field, with its selection state, order,
 * optional linked value id and value type. Its foreign key column declares ON DELETE CASCADE, so
 * the database drops the values of a template field row when that row is deleted. Equality and
 * hashing use only the generated id.
 */
package com.jalradex.ngdata;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TestInfoTemplateFieldValue.TABLE_NAME)
public class TestInfoTemplateFieldValue {

    static final String TABLE_NAME = "TestInfoTemplateFieldValue";
    static final String COLUMN_ID = "id";
    static final String COLUMN_TEST_INFO_FIELD_ID = "testInfoTemplateField_id";
    static final String COLUMN_VALUE = "value";
    static final String COLUMN_SELECTED = "isSelected";
    static final String ORDER_COLUMN = "order";
    static final String LINKED_FIELD_ID = "linkedFieldId";
    static final String COLUMN_VALUE_TYPE = "valueType";

    @DatabaseField(generatedId = true)
    long id;
    /**
     * The column definition resolves to "INTEGER REFERENCES TestInfoTemplateField(id) ON DELETE
     * CASCADE".
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnDefinition = "INTEGER REFERENCES " + TestInfoTemplateField.TABLE_NAME + "(" + TestInfoTemplateField.COLUMN_ID + ") ON DELETE CASCADE")
    TestInfoTemplateField testInfoTemplateField;
    @DatabaseField
    String value;
    /**
     * Boxed, so a stored row may carry no selection state at all (null).
     */
    @DatabaseField
    Boolean isSelected;
    @DatabaseField
    int order;
    @DatabaseField
    Long linkedValueId;
    @DatabaseField
    Integer valueType;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TestInfoTemplateFieldValue that = (TestInfoTemplateFieldValue) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Guava boxes the long, giving 31 + Long.hashCode(id).
        return Objects.hashCode(id);
    }

}
