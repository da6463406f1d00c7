/*
 * Lists the analysis application types, each with a lower-case directory name, a built-in
 * grade-match default and an RA-based marker, plus a flag word set at runtime that can switch
 * features on. The query methods combine these: grade match, derivative and multiple-model support
 * read bits of the flags, while the alloy, model-based and factory groupings are fixed lists of
 * constants. Enum constants are single shared instances, so flags set on a constant are seen by
 * every user of it.
 */
package com.jalradex;

public enum ApplicationType
{
    /**
     * Trailing numbers give the ordinal of the constant they follow, which depends only on
     * declaration order.
     */
    No_Type, // 0
    Legacy_Unused_2, // 1
    PreciousMetals,
    Residuals,
    SulfidicCorrosion,
    Mining(false), // 5
    Soil(false),
    X505Alloy,
    Empirical(false),
    Alloy,
    AlloyPlus, // 10
    /**
     * These two use the given text, lower-cased, as directory name, e.g. AlloyAirburn maps to
     * quicksort.
     */
    AlloyAirburn("QuickSort"),
    AlloyAirburnPlus("QuickSortPlus"),
    Carbon,
    CarbonPlus, // 14
    CarbonSi(false),
    Geochem(false),
    Pipeline,
    RohsAlloy(false),
    RohsPolymer(false), // 19
    Aluminum,
    FingerprintAlloy,
    Ree(false),
    Coatings(false),
    ElementPro(false, true), // 24
    Rohs(false),
    GeochemPro(false, true),
    LeadPaint(false),
    CarCats(false),
    Turnings, // 29
    DetectOre(false),
    LithiumBrines(false),
    Agriculture(false),
    SpectrumCollector(false),
    Minerals(false), // 34
    Water(false);

    public static final int FLAG_CAL_CHECK_ENABLED = 1;
    public static final int FLAG_SUPPORT_OUTLIER_CALC = 1 << 1;
    public static final int FLAG_OVERRIDE_GRADE_MATCH = 1 << 2;
    public static final int FLAG_GRADE_MATCH_ENABLED = 1 << 3;
    /**
     * Bit 3 is shared by three names, so that one bit answers supportsDerivative and
     * isMultipleModelType, and also isGradeMatchSupported when the override bit is set.
     */
    public static final int FLAG_DERIVATIVE_ENABLED = 1 << 3; // same as FLAG_GRADE_MATCH_ENABLED
    public static final int FLAG_MULTIPLE_MODELS_ENABLED = 1 << 3; // same as FLAG_GRADE_MATCH_ENABLED

    private final String mDirName;
    private final boolean mIsGradeMatchSupported;
    private final boolean mIsRaBased;
    /**
     * The only mutable field; setFlags replaces it whole rather than merging bits.
     */
    private int mFlags;

    ApplicationType()
    {
        // Without a given name the directory name is the constant name lower-cased, e.g. AlloyPlus
        // becomes alloyplus.
        mDirName = name().toLowerCase();
        mIsGradeMatchSupported = true;
        mIsRaBased = false;
    }

    ApplicationType(boolean supportsGradeMatch)
    {
        mDirName = name().toLowerCase();
        mIsGradeMatchSupported = supportsGradeMatch;
        mIsRaBased = false;
    }


    ApplicationType(boolean supportsGradeMatch, boolean isRaBased)
    {
        mDirName = name().toLowerCase();
        mIsGradeMatchSupported = supportsGradeMatch;
        mIsRaBased = isRaBased;
    }

    ApplicationType(String dirName)
    {
        mDirName = dirName.toLowerCase();
        mIsGradeMatchSupported = true;
        mIsRaBased = false;
    }

    ApplicationType(String dirName, boolean supportsGradeMatch, boolean isRaBased)
    {
        mDirName = dirName.toLowerCase();
        mIsGradeMatchSupported = supportsGradeMatch;
        mIsRaBased = isRaBased;
    }

    public void setFlags(int attr)
    {
        mFlags = attr;
    }

    public int getFlags()
    {
        return mFlags;
    }

    public boolean isCalCheckEnabled()
    {
        return FlagUtil.isFlagSet(mFlags, FLAG_CAL_CHECK_ENABLED);
    }

    public boolean isOutlierCalcEnabled()
    {
        return FlagUtil.isFlagSet(mFlags, FLAG_SUPPORT_OUTLIER_CALC);
    }

    public boolean isGradeMatchSupported()
    {
        // The override bit (value 4) makes bit 3 decide and the constructor value is ignored:
        // flags 12 gives true, flags 4 gives false, and flags 0 falls back to the built-in
        // default.
        return FlagUtil.isFlagSet(mFlags, FLAG_OVERRIDE_GRADE_MATCH) ? FlagUtil.isFlagSet(mFlags, FLAG_GRADE_MATCH_ENABLED) : mIsGradeMatchSupported;
    }

	public boolean isNominalChemSupported() {
		// Gives the same answer as grade match except for PreciousMetals, which always reports
		// false.
		return isGradeMatchSupported() && this != PreciousMetals;
	}

	public boolean supportsDerivative()
    {
        // Mining and CarCats report true whatever the flags; other types need bit 3.
        return      this == Mining
                ||  this == CarCats
                ||  (FlagUtil.isFlagSet(mFlags, FLAG_DERIVATIVE_ENABLED)); // uses same flag as grade match.
    }
    
	public boolean isRaBased()
    {
        return mIsRaBased;
    }

    public String getDirName()
    {
        return mDirName;
    }

    /**
     * Matches constant names ignoring case and returns null when none match; directory names are
     * not searched, so quicksort returns null while alloyairburn returns AlloyAirburn.
     */
    public static ApplicationType getApplicationTypeByName( String name )
    {
    	ApplicationType appType = null;
		for( ApplicationType type : ApplicationType.values() )
		{
			if( type.name().equalsIgnoreCase( name ) )
			{
				appType = type;
				break;
			}
		}
		return appType;
    }

    public boolean isAlloyType() {
        switch(this) {
            case Alloy:
            case AlloyPlus:
            case AlloyAirburn:
            case AlloyAirburnPlus:
            case FingerprintAlloy:
            case Carbon:
            case CarbonPlus:
            case CarbonSi:
            case Aluminum:
            case PreciousMetals:
            case Residuals:
            case SulfidicCorrosion:
            case X505Alloy:
            case RohsAlloy:
            case Turnings:
            case Pipeline:
                return true;
            default:
                return false;
        }
    }

    public boolean isModelBasedType() {
        switch(this) {
            case Rohs:
            case RohsPolymer:
            case Ree:
            case Soil:
            case Mining:
            case Minerals:
            case Empirical:
            case LeadPaint:
            case CarCats:
            case Coatings:
            case DetectOre:
            case Geochem:
            case LithiumBrines:
            case Water:
                return true;
            default:
                return false;
        }
    }

    public boolean isMultipleModelType() {
        switch(this) {
            case Soil:
            case Mining:
            case Minerals:
            case Empirical:
            case CarCats:
            case Coatings:
            case DetectOre:
            case LithiumBrines:
            case Water:
                return true;
            default:
                // Types outside the fixed list qualify only through bit 3 of the flags.
                return FlagUtil.isFlagSet(mFlags, FLAG_MULTIPLE_MODELS_ENABLED);
        }
    }

    public boolean isFactoryType() {
        switch(this) {
            case Alloy:
            case AlloyPlus:
            case AlloyAirburn:
            case AlloyAirburnPlus:
            case FingerprintAlloy:
            case Carbon:
            case CarbonPlus:
            case CarbonSi:
            case Aluminum:
            case PreciousMetals:
            case Residuals:
            case SulfidicCorrosion:
            case RohsAlloy:
            case Turnings:
            case Pipeline:
            case RohsPolymer:
            case Ree:
            case Mining:
            case Minerals:
            case LeadPaint:
            case CarCats:
            case DetectOre:
                return true;
            // The default label shares the false branch with Coatings and LithiumBrines, so any
            // constant not listed above is not a factory type.
            default:
            case Coatings:
            case LithiumBrines:
                return false;
        }
    }
}
