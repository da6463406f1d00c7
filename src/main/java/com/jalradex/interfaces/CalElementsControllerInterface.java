package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.common.ThicknessRegionLine;

import java.util.List;

import javax.swing.JPanel;

/**
 * Element sets come back as int arrays. modeConfig and recipe are untyped Object and must match
 * the implementation's own types.
 */
public interface CalElementsControllerInterface extends BaseControllerInterface {
    void initCalBeamConfigPanel(JPanel calElementRWFact, ApplicationType appType);

    void setDerivative(boolean derivative);

    void onCalibrationSelected(ApplicationType calibrationType, String calName);

    void onBaseSelected(ApplicationType caltype, String element);

    /**
     * The line array travels with the selection, and this signature fixes neither its length nor
     * whether it may be null.
     */
    void onElementSelected(AtomicElement ele, boolean showSettings, ThicknessRegionLine[] line);

    void refreshModel();

    boolean hasConfig();

    void doRefreshConfig(boolean derivative, List<AtomicElement> elements);

    void resetToDefaultConfig();

    int[] getAvailableElements(Object modeConfig);

    int[] getHighPerformanceElements(Object recipe);

    int[] getDerivativeAtomicNums();

    void handleSelectedElementsPerBeam();
}
