/*
 * Lists oxide compounds, each with a conversion factor and a flag saying whether it appears in a
 * table, and finds a compound by its constant name regardless of case.
 */
package com.jalradex;

public enum OxideCompound {
	Ac2O3		(0.90439),
	Al2O3		(0.52925,	true),
	Sb2O3		(0.83362),
	As2O3		(0.75739),
	BaO			(0.89534),
	BeO			(0.36032),
	Bi2O3		(0.89699),
	B2O3		(0.31057),
	CdO			(0.87539),
	CaO			(0.71470,	true),
	CeO2		(0.81409),
	Ce2O3		(0.85377),
	Cs2O		(0.94323),
	Cr2O3		(0.68420),
	CoO			(0.78648),
	Co3O4		(0.73423),
	CuO			(0.79885),
	Cu2O		(0.88818),
	Er2O3		(0.87452),
	Gd2O3		(0.86759),
	Ga2O3		(0.74397),
	GeO2		(0.69405),
	HfO2		(0.84798),
	In2O3		(0.82712),
	FeO			(0.77731,	true),
	Fe2O3		(0.69943,	true),
	Fe3O4		(0.72360),
	La2O3		(0.85268),
	PbO			(0.92832),
	PbO2		(0.86622),
	Li2O		(0.46450),
	MgO			(0.60310,	true),
	MnO			(0.77446,	true),
	MnO2		(0.63193,	true),
	Mn2O3		(0.69597),
	HgO			(0.92613),
	MoO3		(0.66654),
	Nd2O3		(0.85735),
	NiO			(0.78584),
	Nb2O5		(0.69904),
	P2O5		(0.43642,	true),
	K2O			(0.83016,	true),
	Pr2O3		(0.85447),
	RaO			(0.93389),
	Rb2O		(0.91441),
	Sm2O3		(0.86239),
	SeO2		(0.71162),
	SiO2		(0.46744,	true),
	Ag2O		(0.93096),
	Na2O		(0.74186,	true),
	SrO			(0.84559),
	SO2			(0.50051),
	SO3			(0.40049),
	SO4			(0.33376),
	Ta2O5		(0.81897),
	TeO2		(0.79951),
	Tb2O3		(0.86880),
	Tl2O3		(0.89491),
	ThO2		(0.87881),
	TiO2		(0.59951,	true),
	SnO2		(0.78765),
	UO2			(0.88150),
	U3O8		(0.84800),
	VO2			(0.61420),
	V2O5		(0.56017),
	WO3			(0.79298),
	Y2O3		(0.78744),
	ZnO			(0.80337),
	ZrO2		(0.74031);

	public final double conversion;
	public final boolean displayInTable;

	/**
	 * The one-argument form sets displayInTable to false, so only the constants that pass true
	 * explicitly have the flag set.
	 */
	private OxideCompound(double conversion)
	{
		this.conversion = conversion;
		this.displayInTable = false;
	}

	private OxideCompound(double conversion, boolean displayInTable)
	{
		this.conversion = conversion;
		this.displayInTable = displayInTable;
	}

	/**
	 * Scans values() in declaration order and returns the first name that matches ignoring case,
	 * so "sio2" gives SiO2. A name with no match, such as "SiO", returns null, and so does a null
	 * name, because equalsIgnoreCase is false for null.
	 */
	public static OxideCompound getCompoundByName(String name){
        OxideCompound retval = null;
        for (OxideCompound compound : values()){
            if (compound.name().equalsIgnoreCase(name)){
                retval = compound;
                break;
            }
        }
        return retval;
	}
}
