/*
 * Sets up a two-way link between an implementer and its controller. The implementer receives a
 * ControllerInterface through setControllerInterface and is told of actions through onActionEvent.
 * Messages back go through onDataProvided, and each message is tagged with an ActionEvent constant
 * and carries an untyped data payload. Because the payload is Object, the sender and the receiver
 * must agree on its runtime type for each event, since the compiler cannot check it.
 */
package com.jalradex.interfaces;

import com.google.common.eventbus.EventBus;

public interface BaseControllerInterface {
    /**
     * Tags for the actions passed through onActionEvent and onDataProvided. Every interface that
     * extends this one shares this single nested enum.
     */
    enum ActionEvent{
        SHOW_DISCLAIMER_DIALOG,
        DO_ENERGY_CAL,
        DO_WL_CAL,
        DO_SETUP_SERIAL_NUM,
        IMPORT_BEAM_CONFIG,
        HOME_SHOW_SETTINGS,
        HOME_SHOW_UB_EDITOR,
        ENABLE_FP_BUTTON,
        DELETE_CALIBRATION_MODEL,
        ADD_NEW_CALIBRATION_MODEL,
        ADD_NEW_NGX_CALIBRATION_MODEL,
        SHOW_ERROR_PANEL,
        EXPORT_ALL_PVC_FACTORS,
        REMOVE_ALL_CURVES,
        ON_CURVE_PANEL_ADDED,
        ON_CURVE_PANEL_ADDED_ERROR,
        ON_CURVES_ADDING_DONE,
        SET_IR_BOX_RATIO,
        SET_IR_BOX_REGION,
        SET_POLY_DEGREE_SPINNER_VISIBILITY,
        ADD_MARKER_TO_PLOT,
        DO_WHITE_REF_CAL,
        ON_SPECTRA_DOWNLOAD_CLICKED,
        ON_CALSHOT_DOWNLOAD_CLICKED,
        ON_PICTURE_DOWNLOAD_CLICKED,
        ON_EXPORT_CALIBRATION_TEMPLATE_CLICKED,
        ON_IMPORT_CALIBRATION_TEMPLATE_CLICKED,
        ADD_NEW_NGL_CALIBRATION_MODEL,
        ON_CALIBRATION_IMPORTED,
        UPDATE_CURVES_SGOLAY_SETTINGS,
        GET_IN_HOUSE_FP_SUPPORTED,
        GET_MODE_CONFIGURATIONS,
        ON_NEW_REGION_CREATED,
        SET_VIEW_CALIBRATION_MODEL_NAME,
        CAL_ELEMENTS_ON_BEAM_CONFIG_SELECTED,
        CAL_ELEMENTS_DO_REFRESH,
        CAL_ELEMENTS_RESET_TO_DEFAULT,
        SET_CURVE_POPULATING_ERROR_MESSAGE,
        ON_COMPARE_CALIBRATION_TEMPLATES_CLICKED,
        ON_LOAD_CALIBRATION_TEMPLATE_CLICKED
    }

    /**
     * Callback side of the pair: the implementer reaches back through these two methods to
     * whichever controller was handed to setControllerInterface.
     */
    public interface ControllerInterface {
        void onDataProvided(ActionEvent event, Object data);
        EventBus getGlobalEventBus();
    }

    /**
     * onDataProvided and getGlobalEventBus are reached only through the controller passed here, so
     * it has to be set before either of them is needed.
     */
    void setControllerInterface(ControllerInterface controller);
    /**
     * The runtime type that data is expected to have varies with the event, and the compiler does
     * not check it.
     */
    void onActionEvent(ActionEvent event, Object data);
}
