package com.jalradex;

/**
 * Result status for {@link ActionLevelType}
 *
 */
public enum ActionLevelResult
{
    /** no data or disabled by the user */
    Inactive,
    /** if no config is available to produce an ActionLevelResult **/
    ConfigInvalid,
    /** test passed */
    Pass,
    /** test failed */
    Fail,
    /** test was inconclusive */
    Inconclusive
}
