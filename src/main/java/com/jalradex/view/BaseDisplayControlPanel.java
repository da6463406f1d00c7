/*
 * Abstract Swing panel whose only member is an enum of display actions, one constant per screen it
 * lists, from home and login through calibration, XCal, derivative calibration and fingerprint
 * views. It adds no panel behaviour of its own beyond JPanel's.
 */
package com.jalradex.view;

import javax.swing.JPanel;

public abstract class BaseDisplayControlPanel extends JPanel
{
    /**
     * Each constant's ordinal follows this order, so inserting one mid-list shifts the ordinal of
     * every later constant.
     */
    public enum DisplayControlPanelAction
    {
        SHOW_HOME,
        SHOW_CAL_HOME,
        SHOW_CAL_BASE,
        SHOW_CAL_ELEMENTS,
        SHOW_CAL_STANDARDS,
        SHOW_CAL_ACQUIRE_SPECTRA,
        SHOW_CAL_CURVES,
        SHOW_CAL_CURVE,
        SHOW_CAL_DRIFT_CORRECTION,
        SHOW_TESTING_AND_RESULTS,
        SHOW_STANDARD_LIBRARIES,
        SHOW_INFO_FIELDS,
        SHOW_ABOUT,
        SHOW_BLANK,
        SHOW_LOGIN,
        SHOW_REGION_MANAGER,
        SHOW_UBOBJECT_EDITOR,
        SHOW_ANALYZER_VIEW,
        SHOW_XCAL_STANDARD_CONFIG,
        SHOW_XCAL_ACQUIRE_SPECTRA,
        SHOW_XCAL_PRE_FACTOR_RESULTS,
        SHOW_XCAL_POST_FACTOR_SET,
        SHOW_XCAL_EXPORT,
        SHOW_XCAL_OFFSET_ELEMENTS,
        SHOW_CAL_INVERSE_MATRIX,
        SHOW_TUTORIALS,
        SHOW_DERIVATIVE_CAL_STANDARDS,
        SHOW_DERIVATIVE_CAL_HOME,
        SHOW_DERIVATIVE_CAL_ELEMENTS,
        SHOW_DERIVATIVE_CAL_ACQUIRE_SPECTRA,
        SHOW_DERIVATIVE_CAL_CURVES,
        SHOW_DERIVATIVE_CAL_CURVE,
        SHOW_LEAD_PAINT_EXPORT,
        SHOW_FINGERPRINT_MANAGER,
        SHOW_FINGERPRINT_ACQUIRE_SPECTRA,
        SHOW_COMPARE_CAL_TEMPLATES,
        SHOW_FINGERPRINT_CREATOR,
        SHOW_FACTORY_DC_ACQUIRE,
        SHOW_GRADE_LIBRARY_EDITOR,
        SHOW_FINGERPRINT_LIBRARY_MANAGER

    }
}
