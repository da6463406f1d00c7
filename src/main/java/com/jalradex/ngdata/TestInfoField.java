/*
 * Abstract base for a test info field: it keeps the field's id, name, flags, optional linked
 * field, template name, application type, value id and display order, and leaves the value, its
 * type, options and containers to subclasses. Equality and hashing use only mId, so two fields
 * that share an id compare equal whatever their names or values. A field built with the public
 * constructor has id 0 until the package calls setId. Because of that, new fields of one subclass
 * all equal each other until then.
 */
package com.jalradex.ngdata;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ISelectorOptionValue;
import com.jalradex.ngdata.model.ISmartSelectorContainer;
import com.jalradex.ngdata.model.ITestInfoField;

import java.io.Serializable;
import java.util.Vector;

public abstract class TestInfoField implements ITestInfoField, Serializable {
    private int mId;
    private String mName;
    private boolean mAutoIncrement;
    private boolean mPersistIfModified;
    private boolean mRequired;
    private TestInfoField mLinkedField;
    private String mTemplateName;
    private ApplicationType mAppType;
    /**
     * Nullable id of the current value; protected so that subclasses can read and set it directly.
     */
    protected Long mValueId;
    private int mOrder;

    /**
     * Package-private constructors and setId are the only ways to give a field an id other than 0.
     */
    TestInfoField(int id, String name, boolean autoIncrement, boolean persistIfModified, boolean required) {
        mId = id;
        mName = name;
        mAutoIncrement = autoIncrement;
        mPersistIfModified = persistIfModified;
        mRequired = required;
    }

    /**
     * The id defaults to 0, so two unsaved fields of the same subclass count as equal and hash
     * alike until setId gives them distinct ids.
     */
    public TestInfoField(String name, boolean autoIncrement, boolean persistIfModified, boolean required) {
        this(0, name, autoIncrement, persistIfModified, required);
    }

    /**
     * Shallow copy: mLinkedField is shared by reference, so later changes made through the linked
     * field show in both the copy and the source.
     */
    public TestInfoField(TestInfoField copy) {
        this.mId = copy.mId;
        this.mName = copy.mName;
        this.mAutoIncrement = copy.mAutoIncrement;
        this.mPersistIfModified = copy.mPersistIfModified;
        this.mRequired = copy.mRequired;
        this.mLinkedField = copy.mLinkedField;
        this.mTemplateName = copy.mTemplateName;
        this.mAppType = copy.mAppType;
        this.mValueId = copy.mValueId;
        this.mOrder = copy.mOrder;
    }


    public void setRequired(boolean required) {
        mRequired = required;
    }

    @Override
    public boolean isRequired() {
        return mRequired;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        mAutoIncrement = autoIncrement;
    }

    public void setPersistIfModified(boolean persistIfModified) {
        mPersistIfModified = persistIfModified;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean getAutoIncrement() {
        return mAutoIncrement;
    }

    @Override
    public boolean getPersistentIfModified() {
        return mPersistIfModified;
    }

    /**
     * Changing the id changes equals and hashCode, so a field should not be re-identified while it
     * sits in a hash-based collection.
     */
    void setId(int id) {
        this.mId = id;
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setTestInfoFieldValueId(Long valueId) {
        mValueId = valueId;
    }

    @Override
    public Long getTestInfoFieldValueId() {
        return mValueId;
    }

    /**
     * Stores the given reference as is, and accepts null to clear the link.
     */
    public void setLinkedField(TestInfoField child) {
        mLinkedField = child;
    }

    @Override
    public ITestInfoField getLinkedField() {
        return mLinkedField;
    }

    @Override
    abstract public String getTestInfoFieldValue();

    abstract public void setTestInfoFieldValue(String value);

    abstract public void setAutoIncrementValue(float autoIncrementValue);

    abstract public void setTestInfoFieldValueType(Integer valueType);

    abstract boolean autoIncrement();

    @Override
    abstract public float getAutoIncrementValue();

    @Override
    abstract public Vector<? extends ISelectorOptionValue> getOptions();

    @Override
    abstract public Vector<? extends ISmartSelectorContainer> getContainers();

    @Override
    abstract public Integer getTestInfoFieldValueType();

    public void setApplicationType(ApplicationType applicationType) {
        mAppType = applicationType;
    }

    @Override
    public ApplicationType getApplicationType() {
        return mAppType;
    }

    public void setTemplateName(String templateName) {
        mTemplateName = templateName;
    }

    @Override
    public String getTemplateName() {
        return mTemplateName;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // getClass comparison means instances of different subclasses are never equal, even with
        // the same id.
        if (o == null || getClass() != o.getClass()) return false;

        final TestInfoField that = (TestInfoField) o;

        return mId == that.mId;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode is the int itself, so the result is 32 * 999 + mId. For example, id 5
        // gives 31968 + 5 = 31973.
        int result = 999;
        result = 32 * result + Integer.valueOf(mId).hashCode();
        return result;
    }

}
