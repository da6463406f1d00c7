/*
 * Four material types. getFormulaModel maps PVC to the Polymer name and every other type to its
 * own name.
 */
package com.jalradex;

public enum RohsType
{
	Polymer,
	Alloy,
	Mixed,
	PVC;

	public static String getFormulaModel(RohsType type){
		String retVal = null;
		if (type == PVC){
			retVal = Polymer.name();
		}else{
			retVal = type.name();
		}

		return retVal;
	}
}
