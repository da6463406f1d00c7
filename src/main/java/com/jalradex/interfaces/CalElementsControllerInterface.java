/*
 * Controls which atomic elements a calibration uses per beam configuration. It initialises a
 * supplied panel, reacts to calibration, base and element selections, and reports the available,
 * high-performance and derivative element numbers.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.common.ThicknessRegionLine;

import java.util.List;

import javax.swing.JPanel;

/**
 * Element sets come back as int arrays. The beamConfig arguments are untyped Object and must match
 * the implementation's own types.
 */
public interface CalElementsControllerInterface extends BaseControllerInterface {
    void initCalBeamConfigPanel(JPanel calBeamConfigPanel, ApplicationType applicationType);

    void setDerivative(boolean isDerivative);

    void onCalibrationSelected(ApplicationType applicationType, String modeConfigName);

    void onBaseSelected(ApplicationType applicationType, String baseName);

    void onElementSelected(AtomicElement element, boolean selected, ThicknessRegionLine[] thicknessRegionLines);

    void refreshModel();

    boolean hasConfig();

    /**
     * The caller passes hasConfig in explicitly rather than having it read from hasConfig(), so
     * the caller decides which value applies.
     */
    void doRefreshConfig(boolean hasConfig, List<AtomicElement> elementList);

    void resetToDefaultConfig();

    int[] getAvailableElements(Object beamConfig);

    int[] getHighPerformanceElements(Object beamConfig);

    int[] getDerivativeAtomicNums();

    void handleSelectedElementsPerBeam();
}
