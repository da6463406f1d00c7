/*
 * Holds one formatted chemistry result: an element or named entry with its value, precision,
 * display strings, flags and an optional grade range. It derives a grade comparison state from the
 * value, the precision and that range. Package-private setters fill in the strings and flags after
 * construction, and the getters serve IFormattedChemResult. Equality and hashing use only the
 * name. The nested comparators share one base ordering: formula results first, then isLe results,
 * then results whose element is in a fixed-element set. Each subclass breaks the remaining ties
 * its own way.
 */
package com.jalradex.results;

import com.google.common.base.MoreObjects;
import com.jalradex.ActionLevelResult;
import com.jalradex.AtomicElement;
import com.jalradex.GradeComparisonState;
import com.jalradex.ngdata.model.IFormattedChemResult;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Range;

public class FormattedChemResult implements IFormattedChemResult {
	private AtomicElement mElement;

	private String mName;
	private double mValue;
	private double mPrecision;
	/**
	 * When true and a grade range is set, getGradeComparisonState returns Negative whatever the
	 * value is.
	 */
	private boolean mIsInvalid;
	private boolean mIsDetected;
	private boolean mIsFormula;
	private boolean mIsComplex;
	private boolean mIsNominal;
	private boolean mIsLe;
	private boolean mIsOxide;
	private boolean mIsRA;
	private double mUncertainty;

	private String mValueStr;
	private String mPrecisionStr;
	/**
	 * Display text only; the comparison itself reads mGradeRange.
	 */
	private String mGradeRangeStr;


	// Used to determine the grade comparison state.
	private Range<Double> mGradeRange;
	/**
	 * Stays Inactive until setActionLevelResult is called.
	 */
	private ActionLevelResult mActionLevelResult = ActionLevelResult.Inactive;
	private String mDescription;

	/**
	 * Takes the name from the element's symbol and the description from its name(), so element
	 * must be non-null.
	 */
	FormattedChemResult(AtomicElement element, double percent, double precision) {
		mElement = element;
		mName = element.symbol;
		mValue = percent;
		mPrecision = precision;
		// default
		mDescription = mElement.name();
	}

	/**
	 * Delegates to the name-based constructor and then attaches the element, so the name need not
	 * be the element's symbol.
	 */
	FormattedChemResult(AtomicElement element, String name, String description, double percent, double precision) {
		this(name, description, percent, precision);
		mElement = element;
	}

	/**
	 * Leaves mElement null, so getElement() returns null for results built only through this
	 * constructor.
	 */
	FormattedChemResult(String name, String description, double percent, double precision) {
		mName = name;
		mDescription = description;
		mValue = percent;
		mPrecision = precision;
	}

	@Override public AtomicElement getElement() {
		return mElement;
	}

	@Override public String getName() {
		return mName;
	}

	void setName(String name) {
		this.mName = name;
	}

	@Override public String getDescription() {
		return mDescription;
	}

	@Override public double getValue() {
		return mValue;
	}

	void setValue(double value) {
		this.mValue = value;
	}

	@Override public String getValueString() {
		return mValueStr;
	}

	void setValueString(String percentStr) {
		this.mValueStr = percentStr;
	}

	@Override public double getPrecision() {
		return mPrecision;
	}

	@Override public String getPrecisionString() {
		return mPrecisionStr;
	}

	void setPrecisionString(String precisionString) {
		this.mPrecisionStr = precisionString;
	}

	void setPrecision(double precision) {
		this.mPrecision = precision;
	}

	@Override public boolean isInvalid() {
		return mIsInvalid;
	}

	void setInvalid(boolean invalid) {
		mIsInvalid = invalid;
	}

	@Override public boolean isDetected() {
		return mIsDetected;
	}

	void setDetected(boolean detected) {
		mIsDetected = detected;
	}

	public Range<Double> getGradeRange() {
		return mGradeRange;
	}

	void setGradeRange(Range<Double> comparisionGradeRange) {
		this.mGradeRange = comparisionGradeRange;
	}

	@Override public String getGradeRangeString() {
		return mGradeRangeStr;
	}

	void setGradeRangeString(String percentStr) {
		this.mGradeRangeStr = percentStr;
	}

	void setActionLevelResult(ActionLevelResult result) {
		mActionLevelResult = result;
	}

	@Override public ActionLevelResult getActionLevelResult() {
		return mActionLevelResult;
	}

	void setIsFormula(boolean isFormula) {
		mIsFormula = isFormula;
	}

	@Override public boolean isFormula() {
		return mIsFormula;
	}

	void setIsComplex(boolean isComplex) {
		this.mIsComplex = isComplex;
	}

	@Override public boolean isComplex() {
		return mIsComplex;
	}

	void setNominal(boolean isNominal) {
		this.mIsNominal = isNominal;
	}

	@Override public boolean isNominal() {
		return mIsNominal;
	}

	void setLe(boolean isLe) {
		this.mIsLe = isLe;
	}

	@Override public boolean isLe() {
		return mIsLe;
	}
	
	void setOxide(boolean isOxide) {
		this.mIsOxide = isOxide;
	}

	@Override public boolean isOxide() {
		return mIsOxide;
	}

	@Override
	public boolean isRawElement() {
		// True only when none of the formula, nominal, Le, oxide and RA flags is set; the complex
		// and invalid flags do not affect it.
		return !mIsFormula && !mIsNominal && !mIsLe && !mIsOxide && !mIsRA;
	}

	public void setRa(boolean isRA) {
		this.mIsRA = isRA;
	}

	@Override
	public boolean isRa() {
		return mIsRA;
	}

	public void setUncertainty(double uncertainty){
		this.mUncertainty = uncertainty;
	}

	@Override
	public double getUncertainty(){
		return mUncertainty;
	}

	/**
	 * Returns None when no range is set, and Negative for invalid results. Otherwise it returns
	 * Positive inside the inclusive range, Borderline within one precision outside it, and
	 * Negative beyond that.
	 */
	@Override public GradeComparisonState getGradeComparisonState() {
		GradeComparisonState result = GradeComparisonState.None;

		if (mGradeRange != null) {
			if (mIsInvalid) {
				// ignore if invalid or n/a result
				result = GradeComparisonState.Negative;
			} else {

				// Example: range [1.0, 2.0] with precision 0.1 gives Positive for 1.5. It gives
				// Borderline for 2.05, since 2.05 <= 2.1, and Negative for 2.2.
				double min = mGradeRange.getMinimum();
				double max = mGradeRange.getMaximum();

				// Negative readings count as 0, so -0.3 against a range starting at 0 is Positive.
				double percent = (mValue < 0) ? 0 : mValue;

				if (min <= percent && percent <= max) {
					result = GradeComparisonState.Positive;
				} else {
					// Within +/- precision of the range is borderline.
					if (percent >= min - mPrecision && percent <= max + mPrecision) {
						result = GradeComparisonState.Borderline;
					} else {
						result = GradeComparisonState.Negative;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Results are equal when their names match, even if values and flags differ; mName must be
	 * non-null.
	 */
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FormattedChemResult that = (FormattedChemResult) o;

		return mName.equals(that.mName);

	}

	@Override public int hashCode() {
		// Hashes the name alone so it stays consistent with equals; a hash set keeps one result
		// per name.
		return mName.hashCode();
	}

	@Override public String toString() {
		// Leaves out the element, description, display strings and the complex flag.
		return MoreObjects.toStringHelper(this).add("mName", mName).add("mValue", mValue)
						  .add("mPrecision", mPrecision).add("mIsInvalid", mIsInvalid)
						  .add("mIsDetected", mIsDetected).add("mIsFormula", mIsFormula).add("mIsNominal", mIsNominal)
						  .add("mIsLe", mIsLe).add("mIsOxide", mIsOxide).add("mIsRa", mIsRA).add("mGradeRange", mGradeRange)
						  .add("mActionLevelResult", mActionLevelResult).add("mUncertainty", mUncertainty).toString();
	}

	/**
	 * Gives the shared tiers only and returns 0 for anything the tiers do not separate; subclasses
	 * break those ties.
	 */
	static class FormattedChemResultComparator implements Comparator<FormattedChemResult> {

		private Set<AtomicElement> mElements;

		public FormattedChemResultComparator(List<AtomicElement> fixedElements) {
			// The list is copied into a set for contains lookups; a null list turns off the
			// fixed-element tier.
			mElements = fixedElements != null ? new HashSet<AtomicElement>(fixedElements) : null;
		}

		@Override public int compare(FormattedChemResult o1, FormattedChemResult o2) {
			// Formula should be on the top..
			if (o1.isFormula() && o2.isFormula()) {
				return 0;
			} else if (o1.isFormula()) {
				return -1;
			} else if (o2.isFormula()) {
				return 1;
			} else if (o1.isLe() && o2.isLe()) {
				return 0;
			} else if (o1.isLe()) {
				return -1;
			} else if (o2.isLe()) {
				return 1;
			}

			// Results in the fixed set sort before results outside it; both in or both out fall
			// through to 0.
			if (mElements != null) {
				if (mElements.contains(o1.getElement()) && mElements.contains(o2.getElement())) {
					return 0;
				} else if (mElements.contains(o1.getElement())) {
					return -1;
				} else if (mElements.contains(o2.getElement())) {
					return 1;
				}
			}

			return 0;
		}
	}

	static class AtomicNumberComparator extends FormattedChemResultComparator {

		public AtomicNumberComparator(List<AtomicElement> fixedElements) {
			super(fixedElements);
		}

		@Override public int compare(FormattedChemResult o1, FormattedChemResult o2) {
			int result = super.compare(o1, o2);
			// A zero result with o1 not a formula means neither result is a formula, since a
			// formula o2 would already have given 1. Formula pairs therefore keep their relative
			// order under a stable sort, while Le pairs still go by atomic number.
			if (result == 0 && !o1.isFormula()) {
				result = AtomicElement.ATOMIC_NUMBER_COMPARATOR.compare(o1.getElement(), o2.getElement());
			}

			return result;
		}
	}

	static class ConcentrationComparator extends FormattedChemResultComparator {

		public ConcentrationComparator(List<AtomicElement> fixedElements) {
			super(fixedElements);
		}

		@Override public int compare(FormattedChemResult o1, FormattedChemResult o2) {
			int result = super.compare(o1, o2);
			if (result != 0) {
				return result;
			}

			// Arguments are reversed so higher values come first, e.g. 5.2 before 1.1; formula
			// pairs are ordered by value here too.
			return Double.compare(o2.getValue(), o1.getValue());
		}
	}

	static class ElementSymbolComparator extends FormattedChemResultComparator {

		public ElementSymbolComparator(List<AtomicElement> fixedElements) {
			super(fixedElements);
		}

		@Override public int compare(FormattedChemResult o1, FormattedChemResult o2) {
			int result = super.compare(o1, o2);
			if (result == 0 && !o1.isFormula()) {
				// Uses the element's symbol comparator, so results whose name differs from the
				// element symbol still sort by the element.
				result = AtomicElement.ATOMIC_SYMBOL_COMPARATOR.compare(o1.getElement(), o2.getElement());
			}
			return result;
		}
	}

	static class ElementNameComparator extends FormattedChemResultComparator {

		public ElementNameComparator(List<AtomicElement> fixedElements) {
			super(fixedElements);
		}

		@Override public int compare(FormattedChemResult o1, FormattedChemResult o2) {
			int result = super.compare(o1, o2);
			if (result == 0 && !o1.isFormula()) {
				// Compares the elements' name() strings lexicographically; getElement() must be
				// non-null here.
				result = o1.getElement().name().compareTo(o2.getElement().name());
			}

			return result;
		}
	}

	static class CustomOrderComparator extends FormattedChemResultComparator {

		/**
		 * Position in this list defines the order; elements are matched by identity.
		 */
		private final List<AtomicElement> mCustomAtomicOrder;

		public CustomOrderComparator(List<AtomicElement> fixedElements, List<AtomicElement> customAtomicOrder) {
			super(fixedElements);
			mCustomAtomicOrder = customAtomicOrder;
		}

		@Override public int compare(FormattedChemResult o1, FormattedChemResult o2) {
			int result = super.compare(o1, o2);
			if (result != 0) {
				return result;
			}

			// An element that is not in the list keeps -1 and so sorts before every listed
			// element. Example: with order [Fe, Cr, Ni], Ni versus Fe gives 2 - 0 = 2, so Ni sorts
			// after Fe.
			int aVal = -1;
			int bVal = -1;
			for (int i = 0; i < mCustomAtomicOrder.size(); i++) {
				AtomicElement element = mCustomAtomicOrder.get(i);
				if (o1.getElement() == element) {
					aVal = i;
				}
				if (o2.getElement() == element) {
					bVal = i;
				}
				// Stops scanning once both positions are known.
				if (aVal > -1 && bVal > -1) {
					break;
				}
			}
			return aVal - bVal;
		}
	}
}
