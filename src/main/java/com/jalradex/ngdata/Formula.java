/*
 * Maps one row of the Formula table through ORMLite annotations and exposes it through IFormula.
 * The getters and setters read and write the fields directly. The copy constructor pulls every
 * value from another IFormula through those setters. equals and hashCode cover the same full set
 * of persisted fields, so they stay consistent.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ActionLevelType;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.IFormula;

import java.io.Serializable;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = Formula.TABLE_NAME)
public class Formula implements IFormula, Serializable {
	
	/**
	 * These strings repeat the field names, which ORMLite uses as column names when a
	 * DatabaseField gives none, so renaming a field means changing its constant too.
	 */
	static final String TABLE_NAME = "Formula";

	static final String ID_COLUMN = "id";

	static final String TYPE_COLUMN = "type";

	static final String SELECTED_COLUMN = "isSelected";

	static final String IN_USE_COLUMN = "inUse";
	
	static final String NAME_COLUMN = "name";
	
	static final String FACTORY_COLUMN = "isFactory";

	static final String CATEGORY_COLUMN = "category";
	
	static final String VALID_COLUMN = "isValid";
	
	static final String PRECISION_EXPRESSION_COLUMN = "precisionExpression";
	
	static final String MODEL_NAME_COLUMN = "modelName";

    static final String GROUP_NAME_COLUMN = "groupName";

    static final String ACTION_LEVEL_TYPE_COLUMN = "actionLevelType";

	
    /**
     * Assigned by the database on insert; zero until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Holds the ordinal of an ApplicationType rather than the enum, so reordering that enum's
     * constants changes the meaning of rows already stored.
     */
    @DatabaseField
    private int type;
    @DatabaseField(canBeNull = false)
    private String name;
    /**
     * name and definition are declared NOT NULL, so inserting a formula with either one unset
     * fails in the database.
     */
    @DatabaseField(canBeNull = false)
    private String definition;
    /**
     * SERIALIZABLE fields are stored as serialized Java objects, so these values must stay
     * serializable for a row to be written or read back.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] atomicElements;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Range<Double> passCriteria;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Range<Double> failCriteria;
    @DatabaseField
    private boolean inUse;
    @DatabaseField
    private boolean isComplex;
    @DatabaseField
    private boolean isFactory;
    @DatabaseField
    private boolean isMandatory;
    @DatabaseField
    private boolean isSelected;
    @DatabaseField
    private String category;
    @DatabaseField
    private boolean isValid;
    @DatabaseField
    private String precisionExpression;
    @DatabaseField
    private String modelName;
    @DatabaseField
    private String groupName;
    /**
     * ENUM_INTEGER stores the constant's ordinal, with the same ordering rule as type.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private ActionLevelType actionLevelType;

    public Formula() {
    }

    public Formula(IFormula toCopy) {
        // The id is copied as well, so the copy refers to the same row; the element array and the
        // ranges are shared by reference because the setters only assign them.
        setId(toCopy.getId());

		setType(toCopy.getType());
		setName(toCopy.getName());
		setDefinition(toCopy.getDefinition());
		setAtomicElements(toCopy.getAtomicElements());
		setPassCriteria(toCopy.getPassCriteria());
		setFailCriteria(toCopy.getFailCriteria());

		setInUse(toCopy.isInUse());
		setComplex(toCopy.isComplex());
		setFactory(toCopy.isFactory());
		setMandatory(toCopy.isMandatory());
		setSelected(toCopy.isSelected());

		setCategory(toCopy.getCategory());
		setValid(toCopy.isValid());
		setPrecisionExpression(toCopy.getPrecisionExpression());
		setModelName(toCopy.getModelName());
        setGroupName(toCopy.getGroupName());
        setActionLevelType(toCopy.getActionLevelType());
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Package-private so only code in this package can reassign the row identity.
	 */
	void setId(int id) {
		this.id = id;
	}

    @Override
	public ApplicationType getType(){
        // Turns the stored ordinal back into the enum: a fresh Formula has type 0 and reports the
        // first ApplicationType constant, and an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        return ApplicationType.values()[type];
	}

	public void setType(ApplicationType appType){
		// A null argument throws NullPointerException here.
		this.type = appType.ordinal();
	}

    @Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    @Override
	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

    @Override
	public int[] getAtomicElements() {
		// Returns the stored array itself, so changes made by the caller alter this formula.
		return atomicElements;
	}

    public void setAtomicElements(int[] atomicElements) {
		this.atomicElements = atomicElements;
	}

    @Override
	public Range<Double> getPassCriteria() {
		return passCriteria;
	}

    public void setPassCriteria(Range<Double> range) {
		this.passCriteria = range;
	}

    @Override
	public Range<Double> getFailCriteria() {
		return failCriteria;
	}

    public void setFailCriteria(Range<Double> range) {
		this.failCriteria = range;
	}

    @Override
	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

    @Override
	public boolean isComplex() {
		return isComplex;
	}

    public void setComplex(boolean isComplex) {
		this.isComplex = isComplex;
	}

    @Override
	public boolean isFactory() {
		return isFactory;
	}

	public void setFactory(boolean factory) {
		this.isFactory = factory;
	}

    @Override
	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.isMandatory = mandatory;
	}

    @Override
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

    @Override
	public String getCategory() {
		return category;
	}

    public void setCategory(String category) {
		this.category = category;
	}

    public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

    @Override
	public boolean isValid() {
		return isValid;
	}	
	
    @Override
	public String getPrecisionExpression() {
		return precisionExpression;
	}

    public void setPrecisionExpression(String precisionExpression) {
		this.precisionExpression = precisionExpression;
	}

    @Override
	public String getModelName() {
		return modelName;
	}

    public void setModelName(String modelName) {
		this.modelName = modelName;
	}

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    public void setActionLevelType(ActionLevelType actionLevelType) {
        this.actionLevelType = actionLevelType;
    }

    @Override
    public ActionLevelType getActionLevelType() {
        return actionLevelType;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact class check means a subclass instance is never equal to a Formula.
		if (o == null || getClass() != o.getClass()) return false;

		Formula formula = (Formula) o;

		// EqualsBuilder compares atomicElements element by element and the Range objects through
		// their own equals.
		return new EqualsBuilder()
				.append(id, formula.id)
				.append(type, formula.type)
				.append(inUse, formula.inUse)
				.append(isComplex, formula.isComplex)
				.append(isFactory, formula.isFactory)
				.append(isMandatory, formula.isMandatory)
				.append(isSelected, formula.isSelected)
				.append(name, formula.name)
				.append(definition, formula.definition)
				.append(atomicElements, formula.atomicElements)
				.append(passCriteria, formula.passCriteria)
				.append(failCriteria, formula.failCriteria)
				.append(category, formula.category)
				.append(isValid, formula.isValid)
				.append(precisionExpression, formula.precisionExpression)
				.append(modelName, formula.modelName)
				.append(groupName, formula.groupName)
				.append(actionLevelType, formula.actionLevelType)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal formulas hash alike; HashCodeBuilder requires
		// the two seeds to be odd, and it hashes the array by its elements.
		return new HashCodeBuilder(17, 37)
				.append(id)
				.append(type)
				.append(name)
				.append(definition)
				.append(atomicElements)
				.append(passCriteria)
				.append(failCriteria)
				.append(inUse)
				.append(isComplex)
				.append(isFactory)
				.append(isMandatory)
				.append(isSelected)
				.append(category)
				.append(isValid)
				.append(precisionExpression)
				.append(modelName)
				.append(groupName)
				.append(actionLevelType)
				.toHashCode();
	}
}
