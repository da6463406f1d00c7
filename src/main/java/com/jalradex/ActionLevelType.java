package com.jalradex;

/**
 * Action Level types.
 *
 */
public enum ActionLevelType
{
    /** use the user defined formulas */
    Formulas,

    /**
     * These share names with ApplicationType.LeadPaint and ApplicationType.Rohs.
     */
    LeadPaint,
    Rohs
}
