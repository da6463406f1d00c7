/*
 * ORMLite row describing a template field: its name, type, order, flags, application type,
 * template name, an optional linked field and an eagerly loaded collection of its values.
 * getTestInfoTemplateFieldValues wraps the ORM collection through StorageUtils once and caches the
 * wrapper. setTestInfoTemplateFieldValues drops that cache, so the next get wraps the new
 * collection. Equality and hashing use only the database id.
 */
package com.jalradex.ngdata;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;

import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = TestInfoTemplateField.TABLE_NAME)
class TestInfoTemplateField {

    static final String TABLE_NAME = "TestInfoTemplateField";
    static final String COLUMN_ID = "id";
    static final String COLUMN_NAME = "name";
    static final String ORDER_COLUMN = "order";
    static final String IN_USE_COLUMN = "inUse";
    static final String AUTOINCREMENT_COLUMN = "autoIncrement";
    static final String AUTO_INCREMENT_VALUE_COLUMN = "autoIncrementValue";
    static final String PERSIST_IF_MODIFIED_COLUMN = "persistIfModified";
    static final String TYPE_COLUMN = "type";

    /**
     * Assigned by the database on insert, so before saving every row has id 0 and unsaved rows
     * equal each other.
     */
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField(canBeNull = false)
    String name;
    @DatabaseField
    int type;
    @DatabaseField
    int order;
    @DatabaseField
    boolean autoIncrement;
    @DatabaseField
    float autoIncrementValue;
    @DatabaseField
    boolean persistIfModified;
    @DatabaseField
    boolean required;
    @DatabaseField
    boolean inUse;
    /**
     * Stored as the enum's integer form rather than its name.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    ApplicationType applicationType;
    @DatabaseField
    String templateName;
    /**
     * Self reference; ORMLite refreshes linked fields automatically when a row is loaded,
     * following the chain at most two levels deep.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
    TestInfoTemplateField linkedField;

    /**
     * Loaded together with the row and ordered by the "order" column of the value table.
     */
    @ForeignCollectionField(eager = true, orderColumnName = ORDER_COLUMN)
    private Collection<TestInfoTemplateFieldValue> testInfoTemplateFieldValues;
    /**
     * Not a database column: a cached wrapper around testInfoTemplateFieldValues, built on first
     * use.
     */
    private List<TestInfoTemplateFieldValue> modifiableTemplateFieldValues;

    public List<TestInfoTemplateFieldValue> getTestInfoTemplateFieldValues() {
        if (modifiableTemplateFieldValues == null) {
            // The cast requires StorageUtils to return a List for this collection.
            modifiableTemplateFieldValues = (List<TestInfoTemplateFieldValue>) StorageUtils.getModifiableCollection(testInfoTemplateFieldValues);
        }
        return modifiableTemplateFieldValues;
    }

    public void setTestInfoTemplateFieldValues(Collection<TestInfoTemplateFieldValue> testInfoTemplateFieldValues) {
        this.testInfoTemplateFieldValues = testInfoTemplateFieldValues;
        // Resetting the cache stops the getter from returning a wrapper of the previous
        // collection.
        modifiableTemplateFieldValues = null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TestInfoTemplateField that = (TestInfoTemplateField) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Guava boxes id into a one-element array, giving 31 + id. For example, id 7 hashes to 38.
        return Objects.hashCode(id);
    }
}
