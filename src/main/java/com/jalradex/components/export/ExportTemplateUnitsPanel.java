/*
 * Builds a grid of label and value rows for the display unit of each measurement mode and of each
 * Empirical dimension, and copies choices between the combo boxes and a template's unit item list.
 * Which rows exist depends on BaseFrame.isLIBZ(): one set is built when it returns true and
 * another when it returns false. Rows whose unit is fixed show a second label instead of a combo
 * box and are never read back. Combo boxes hold display strings, and TemplateUtils converts
 * between those strings and units in both directions, taking the auto option into account. The two
 * single combo fields stay null when their row is not built, so both update methods check them
 * before use.
 */
package com.jalradex.components.export;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.components.PBLabel;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.export.template.UnitItem;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.DisplaySettingsDialogPanel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateUnitsPanel extends JPanel
{
    /**
     * Water gets the full mass ratio list and every other mode gets the auto list;
     * updateUiFromTemplate must choose the same array, or the selected index would point at a
     * different entry.
     */
    private final Map<ApplicationType, JComboBox> mMassRatioComboBoxes = new HashMap<>();
    /**
     * Every Dimension except VolumeDensity has an entry here; VolumeDensity is shown only as a
     * fixed label and is never written back.
     */
    private final Map<Dimension, JComboBox> mEmpiricalComboBoxes = new HashMap<>();
    /**
     * Built only when BaseFrame.isLIBZ() is false, otherwise null.
     */
    private JComboBox mCoatingComboBox;
    /**
     * Built only when BaseFrame.isLIBZ() is true, otherwise null.
     */
    private JComboBox mLithiumBrinesComboBoxes;

    public ExportTemplateUnitsPanel() {
        super();
        setLayout(new MigLayout("fill"));

        UiUtils.setTitledBorder(this,"Units");

        this.add(new PBLabel("Alloy based modes"), "pushx, growx");
        // The alloy modes row shows a fixed percent unit with no combo box, so nothing is read
        // back from it.
        this.add(new PBLabel(Unit.Percent.mDisplayString), "pushx, growx, wrap");
        if (!BaseFrame.isLIBZ()) {
            this.add(new PBLabel(UiUtils.getModeName(ApplicationType.LeadPaint)), "pushx, growx");
            this.add(new PBLabel(Unit.MgPerCmSq.mDisplayString), "pushx, growx, wrap");
        }

        // When isLIBZ() is true, Geochem is the only mode that gets a mass ratio combo; otherwise
        // seven modes get one.
        ApplicationType[] massRatioAppTypes = BaseFrame.isLIBZ() ?
                new ApplicationType[] { ApplicationType.Geochem } :
                new ApplicationType[] {
                    ApplicationType.Mining,
                    ApplicationType.CarCats,
                    ApplicationType.Soil,
                    ApplicationType.Ree,
                    ApplicationType.Rohs,
                    ApplicationType.DetectOre,
                    ApplicationType.Water
        };

        for (ApplicationType appType : massRatioAppTypes) {
            String[] values = appType == ApplicationType.Water ?
                DisplaySettingsDialogPanel.ALL_MASS_RATIO_VALUES :
                DisplaySettingsDialogPanel.MASS_RATIO_VALUES_AUTO;

            final JComboBox comboBox = new JComboBox<>(new DefaultComboBoxModel(values));
            mMassRatioComboBoxes.put(appType, comboBox);
            // Rohs is labelled RoHS directly rather than through the shared mode name lookup.
            add(new PBLabel(appType == ApplicationType.Rohs ? "RoHS" : UiUtils.getModeName(appType)), "pushx, growx");
            add(comboBox, "pushx, growx, wrap");
        }

        for (Dimension dimension : Dimension.values()) {
            // For VolumeDensity, only a fixed mg per litre label is added and no combo box is
            // created.
            if (dimension != Dimension.VolumeDensity) {
                final JComboBox comboBox = new JComboBox<>(new DefaultComboBoxModel(getValuesForDimension(dimension)));
                mEmpiricalComboBoxes.put(dimension, comboBox);
                add(new PBLabel(String.format(Locale.getDefault(),"%s (%s)", UiUtils.getModeName(ApplicationType.Empirical), dimension.name())), "pushx, growx");
                add(comboBox, "pushx, growx, wrap");
            } else {
                add(new PBLabel(String.format(Locale.getDefault(),"%s (%s)", UiUtils.getModeName(ApplicationType.Empirical), dimension.name())), "pushx, growx");
                add(new PBLabel(Unit.MgPerLtr.mDisplayString), "pushx, growx, wrap");
            }
        }

        if (!BaseFrame.isLIBZ()) {
            mCoatingComboBox = new JComboBox<>(new DefaultComboBoxModel(DisplaySettingsDialogPanel.LENGTH_VALUES));
            this.add(new PBLabel(UiUtils.getModeName(ApplicationType.Coatings)), "pushx, growx");
            this.add(mCoatingComboBox, "pushx, growx, wrap");
        }

        if (BaseFrame.isLIBZ()) {
            mLithiumBrinesComboBoxes = new JComboBox<>(new DefaultComboBoxModel(getValuesForDimension(Dimension.MassRatio)));
            this.add(new PBLabel(String.format(Locale.getDefault(),"%s (%s)", UiUtils.getModeName(ApplicationType.LithiumBrines), Dimension.MassRatio.name())), "pushx, growx");
            this.add(mLithiumBrinesComboBoxes, "pushx, growx, wrap");
            this.add(new PBLabel(String.format(Locale.getDefault(),"%s (%s)", UiUtils.getModeName(ApplicationType.LithiumBrines), Dimension.VolumeDensity.name())), "pushx, growx");
            this.add(new PBLabel(Unit.MgPerLtr.mDisplayString), "pushx, growx, wrap");
            this.add(new PBLabel(UiUtils.getModeName(ApplicationType.ElementPro)), "pushx, growx");
            // ElementPro and GeochemPro get N/A labels only, with no unit to choose.
            this.add(new PBLabel("N/A"), "pushx, growx, wrap");
            this.add(new PBLabel(UiUtils.getModeName(ApplicationType.GeochemPro)), "pushx, growx");
            this.add(new PBLabel("N/A"), "pushx, growx, wrap");
        }
    }

    public void updateUiFromTemplate(List<UnitItem> units) {
        for (Iterator<Map.Entry<ApplicationType, JComboBox>> it = mMassRatioComboBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<ApplicationType, JComboBox> entry = it.next();
            ApplicationType appType = entry.getKey();
            JComboBox comboBox = entry.getValue();
            UnitItem unitItem = TemplateUtils.getUnitItemByAppTypeName(units, appType.name());
            // The index falls back to 0 in two cases: when the template has no item for this mode,
            // and when indexOf returns -1 because the item's display name is not in the list.
            // Either way the first entry is selected.
            int index = 0;
            if (unitItem != null) {
                String[] values = appType == ApplicationType.Water ?
                    DisplaySettingsDialogPanel.ALL_MASS_RATIO_VALUES :
                    DisplaySettingsDialogPanel.MASS_RATIO_VALUES_AUTO;
                index = List.of(values).indexOf(TemplateUtils.getUnitDisplayNameConsideringAuto(unitItem.getUnit()));
            }
            comboBox.setSelectedIndex(index != -1 ? index : 0);
        }

        // The items are narrowed to Empirical first, so the lookup by dimension name cannot match
        // another mode's item.
        List<UnitItem> empiricalUnits = TemplateUtils.getUnitItemsByApplicationType(units, ApplicationType.Empirical);
        for (Iterator<Map.Entry<Dimension, JComboBox>> it = mEmpiricalComboBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Dimension, JComboBox> entry = it.next();
            Dimension dimension = entry.getKey();
            JComboBox comboBox = entry.getValue();
            UnitItem unitItem = TemplateUtils.getUnitItemByDimensionName(empiricalUnits, dimension.name());
            int index = 0;
            if (unitItem != null) {
                String[] values = getValuesForDimension(dimension);
                index = List.of(values).indexOf(TemplateUtils.getUnitDisplayNameConsideringAuto(unitItem.getUnit()));
            }
            comboBox.setSelectedIndex(index != -1 ? index : 0);
        }

        // The null check skips this row in builds where the Coatings combo box was never created.
        if (mCoatingComboBox != null) {
            UnitItem unitItem = TemplateUtils.getUnitItemByAppTypeName(units, ApplicationType.Coatings.name());
            int index = 0;
            if (unitItem != null) {
                String[] values = DisplaySettingsDialogPanel.LENGTH_VALUES;
                index = List.of(values).indexOf(TemplateUtils.getUnitDisplayNameConsideringAuto(unitItem.getUnit()));
            }
            mCoatingComboBox.setSelectedIndex(index != -1 ? index : 0);
        }

        List<UnitItem> lithiumBrinesUnits = TemplateUtils.getUnitItemsByApplicationType(units, ApplicationType.LithiumBrines);
        if (mLithiumBrinesComboBoxes != null) {
            // Only the MassRatio item of Lithium Brines is synced, because its VolumeDensity unit
            // is a fixed label.
            UnitItem unitItem = TemplateUtils.getUnitItemByDimensionName(lithiumBrinesUnits, Dimension.MassRatio.name());
            int index = 0;
            if (unitItem != null) {
                String[] values = DisplaySettingsDialogPanel.MASS_RATIO_VALUES_AUTO;
                index = List.of(values).indexOf(TemplateUtils.getUnitDisplayNameConsideringAuto(unitItem.getUnit()));
            }
            mLithiumBrinesComboBoxes.setSelectedIndex(index != -1 ? index : 0);
        }
    }

    public void updateTemplateFromUi(List<UnitItem> units) {
        for (Iterator<Map.Entry<ApplicationType, JComboBox>> it = mMassRatioComboBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<ApplicationType, JComboBox> entry = it.next();
            // A mode already in the template gets the selected unit. A missing mode is taken from
            // the default units, given the selected unit and appended, so each mass ratio mode has
            // an item afterwards. Its result is used without a null check, so the defaults must
            // contain every mode listed here.
            UnitItem unitItem = TemplateUtils.getUnitItemByAppTypeName(units, entry.getKey().name());
            if (unitItem != null) {
                unitItem.setUnit(TemplateUtils.getUnitByDisplayNameConsideringAuto((String)entry.getValue().getSelectedItem()));
            } else {
                // get item from default units
                unitItem = TemplateUtils.getUnitItemByAppTypeName(TemplateUtils.getDefaultUnits(), entry.getKey().name());
                unitItem.setUnit(TemplateUtils.getUnitByDisplayNameConsideringAuto((String)entry.getValue().getSelectedItem()));
                units.add(unitItem);
            }
        }

        // Empirical, Coatings and Lithium Brines items are only updated when they already exist;
        // unlike the mass ratio modes, a missing item is not added.
        List<UnitItem> empiricalUnits = TemplateUtils.getUnitItemsByApplicationType(units, ApplicationType.Empirical);
        for (Iterator<Map.Entry<Dimension, JComboBox>> it = mEmpiricalComboBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Dimension, JComboBox> entry = it.next();
            UnitItem unitItem = TemplateUtils.getUnitItemByDimensionName(empiricalUnits, entry.getKey().name());
            if (unitItem != null) {
                unitItem.setUnit(TemplateUtils.getUnitByDisplayNameConsideringAuto((String)entry.getValue().getSelectedItem()));
            }
        }

        if (mCoatingComboBox != null) {
            UnitItem unitItem = TemplateUtils.getUnitItemByAppTypeName(units, ApplicationType.Coatings.name());
            if (unitItem != null) {
                unitItem.setUnit(TemplateUtils.getUnitByDisplayNameConsideringAuto((String)mCoatingComboBox.getSelectedItem()));
            }
        }

        List<UnitItem> lithiumBrinesUnits = TemplateUtils.getUnitItemsByApplicationType(units, ApplicationType.LithiumBrines);
        if (mLithiumBrinesComboBoxes != null) {
            UnitItem unitItem = TemplateUtils.getUnitItemByDimensionName(lithiumBrinesUnits, Dimension.MassRatio.name());
            if (unitItem != null) {
                unitItem.setUnit(TemplateUtils.getUnitByDisplayNameConsideringAuto((String)mLithiumBrinesComboBoxes.getSelectedItem()));
            }
        }
    }

    /**
     * SurfaceDensity uses the surface density values and Length uses the length values; MassRatio,
     * VolumeDensity and any other dimension fall through to the auto mass ratio values.
     */
    private String[] getValuesForDimension(Dimension dimension) {
        String[] values;
        switch (dimension) {
            case SurfaceDensity:
                values = DisplaySettingsDialogPanel.SURFACE_DENSITY_VALUES;
                break;
            case Length:
                values = DisplaySettingsDialogPanel.LENGTH_VALUES;
                break;
            case MassRatio:
            case VolumeDensity:
            default:
                values = DisplaySettingsDialogPanel.MASS_RATIO_VALUES_AUTO;
                break;
        }

        return values;
    }
}
