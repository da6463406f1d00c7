/*
 * Shows a min and max spinner for a region's limits, plus zoom-in and reset buttons, and reports
 * edits to one RegionRangeSettingCallback. Spinner values are held in the unit from
 * BaseFrame.getRegionUnit(), while the shared formatter shows and parses them through
 * BaseFrame.getUnitConverter() with the x-axis unit label. Each spinner change is checked so that
 * min does not exceed max, and a valid pair goes to the callback as a DoubleRange rounded to four
 * decimals. Updates made in code raise mIsSettingInitialValue around the spinner writes so that
 * the change listeners do not report them.
 */
package com.jalradex.view.regions;

import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.Unit;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.math.DoubleRange;

public class RegionRangeSettingPanel extends JPanel {
    JSpinner          mMinSpinner;
    JSpinner          mMaxSpinner;
    /**
     * Holds the range last given to setInitialWavelength, in region units; reset() sets it to
     * 0..0, and it stays null until one of the two runs.
     */
    private DoubleRange mOriginalRange;

    protected  RegionRangeSettingCallback mCallback;
    /**
     * While this is raised, notifyListener returns early; the change listeners still run
     * validation and colouring.
     */
    Boolean   mIsSettingInitialValue = false;
    PBButton mZoomMinMaxButton ;
    PBButton     mResetParamsButton;

    public  RegionRangeSettingPanel() {
        PBLabel rangeLabel = new PBLabel("Region Limits:");
        rangeLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        mMinSpinner        = createSpinner();
        PBLabel dastLabel  = new PBLabel("-");
        dastLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mMaxSpinner        = createSpinner();

        mZoomMinMaxButton  = new PBButton(IconFactory.createIcon("/open-iconic/svg/zoom-in.svg", 12, 12));
        mZoomMinMaxButton.setToolTipText("Zoom-In Range");
        // Zoom sends the spinners' current range to the callback even when nothing has changed.
        mZoomMinMaxButton.addActionListener((actionEvent)-> doZoomInWaveLength());

        mResetParamsButton = new PBButton(IconFactory.createIcon("/open-iconic/svg/action-undo.svg", 12, 12));
        mResetParamsButton.setToolTipText("Reset Range");
        mResetParamsButton.addActionListener((actionEvent)-> doResetWaveLength());

        setLayout(new MigLayout("fill, insets 0"));
        add(rangeLabel, "w 100:100:100, split");
        add(mMinSpinner, "w 100:100:100");
        add(dastLabel, "w 10:10:10");
        add(mMaxSpinner, "w 100:100:100");
        add(mZoomMinMaxButton, "hidemode 3");
        add(mResetParamsButton, "hidemode 3");
    }

    /**
     * Colours only the min spinner, red when min exceeds max and white otherwise, so equal limits
     * count as valid; the change listener colours the spinner that fired.
     */
    private boolean validateRegionRange() {
        boolean retVal = true;
        double min = ((Number) mMinSpinner.getValue()).doubleValue() ;
        double max = ((Number) mMaxSpinner.getValue()).doubleValue() ;

        if (min > max) {
            mMinSpinner.setBackground(Color.red);
            retVal = false;
        } else {
            mMinSpinner.setBackground(Color.white);
        }
        mMinSpinner.repaint();
        return  retVal ;
    }

    public DoubleRange getOriginalRange() {
        return  mOriginalRange ;
    }
    /**
     * Only forwards the click, leaving the spinner values as they are.
     */
    public void doResetWaveLength() {

        if (mCallback != null)
            mCallback.onResetParamsClicked() ;
    }

    private void doZoomInWaveLength() {

        notifyListener();
    }

    /**
     * Both values are rounded half-up to four decimals before the range is built, so 532.123456
     * becomes 532.1235. Nothing is sent while the flag is raised or when no callback is set.
     */
    private void notifyListener() {
       if (mIsSettingInitialValue)
           return ;

        if (mCallback != null) {
            BigDecimal minVal = BigDecimal.valueOf((Double)mMinSpinner.getValue() ).setScale(4, RoundingMode.HALF_UP);
            BigDecimal maxVal = BigDecimal.valueOf((Double)mMaxSpinner.getValue()).setScale(4, RoundingMode.HALF_UP) ;
            double min = minVal.doubleValue();
            double max = maxVal.doubleValue() ;
            mCallback.onRangeSettingChanged(new DoubleRange(min, max)) ;
        }
    }

    /**
     * A null unit means min and max are already in region units. The converted pair becomes the
     * original range, and because the flag is raised during both writes, this never notifies the
     * callback.
     */
    public void setInitialWavelength(double min, double max, Unit<?> unit) {
        UnitConverter converter = unit != null ? unit.getConverterTo(BaseFrame.getRegionUnit()) : UnitConverter.IDENTITY;

        mIsSettingInitialValue = true;
        mOriginalRange  =  new DoubleRange(converter.convert(min), converter.convert(max)) ;
        mMinSpinner.setValue(mOriginalRange.getMinimumDouble());
        mMaxSpinner.setValue(mOriginalRange.getMaximumDouble());
        mIsSettingInitialValue = false;
    }

    /**
     * Unlike setInitialWavelength, this keeps mOriginalRange and reports once, after both spinners
     * are written, instead of once per spinner. If the new min is above the old max, the min write
     * briefly fails validation, and the max write then clears the red state.
     */
    public void setUpdatedWavelength(double min, double max, Unit<?> unit) {
        UnitConverter converter = unit != null ? unit.getConverterTo(BaseFrame.getRegionUnit()) : UnitConverter.IDENTITY;

        mIsSettingInitialValue = true;
        mMinSpinner.setValue(converter.convert(min));
        mMaxSpinner.setValue(converter.convert(max));
        mIsSettingInitialValue = false;
        notifyListener();
    }

    public void hideZoomAndResetButton() {
        mResetParamsButton.setVisible(false);
        mZoomMinMaxButton.setVisible(false);
    }

    private JSpinner createSpinner() {
        // In LIBZ mode the spinners allow 0 to 50000 in steps of 0.05; otherwise they allow 0 to
        // 100000 in steps of 100. Both start at 0.
        double max = BaseFrame.isLIBZ() ? 50000.0 : 100000.0 ;
        double stepSize = BaseFrame.isLIBZ() ? 0.05 : 100.0 ;
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, max, stepSize));
        JFormattedTextField f = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        // FORMATTER is an instance field, and instance initializers run before the constructor
        // body, so it is already set when the constructor calls this method.
        f.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
            @Override
            public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                return FORMATTER;
            }
        });

        // mMaxSpinner is read when the event fires, so the min spinner's listener still sees it
        // even though it was created before mMaxSpinner was assigned. Only a valid pair reaches
        // notifyListener.
        spinner.addChangeListener((e) -> {
            if (validateRegionRange()) {
                spinner.setBackground(Color.white);
                mMaxSpinner.setBackground(Color.white);
                notifyListener();
            } else {
                spinner.setBackground(Color.red);
            }
        });

        return spinner;
    }

    public void setCallback(RegionRangeSettingCallback callback) {
        mCallback =  callback ;
    }

    /**
     * Zeros the original range and both spinners without notifying the callback.
     */
    public void reset() {
        mIsSettingInitialValue = true;
        mOriginalRange = new DoubleRange(0.0, 0.0) ;
        mMinSpinner.setValue(0.0);
        mMaxSpinner.setValue(0.0);
        mIsSettingInitialValue = false;
    }

    public void setEditable(boolean val) {
            mMinSpinner.setEnabled(val);
            mMaxSpinner.setEnabled(val);
            mResetParamsButton.setEnabled(val);
            mZoomMinMaxButton.setEnabled(val);
    }

    public  static  interface RegionRangeSettingCallback {
        public  void onResetParamsClicked() ;

       public  void onRangeSettingChanged(DoubleRange range) ;
    }

    /**
     * One formatter serves both spinners' text fields. It looks up the converter on every call, so
     * a changed display unit takes effect on the next format or parse.
     */
    private final  JFormattedTextField.AbstractFormatter FORMATTER = new JFormattedTextField.AbstractFormatter() {
        @Override
        public Object stringToValue(String text) throws ParseException {
            // Takes the first number in the text and ignores the rest, so "532.10 nm" parses as
            // 532.10, which the inverse converter turns back into region units. Text with no digit
            // throws ParseException.
            Matcher m = Pattern.compile("[+-]?([0-9]*[.])?[0-9]+").matcher(text);
            if (m.find()) {
                double originalValue = Double.parseDouble(m.group(0));
                UnitConverter converter = BaseFrame.getUnitConverter().inverse() ;
                return  converter.convert(originalValue) ;
            } else {
                throw new ParseException(text, 0);
            }
        }

        @Override
        public String valueToString(Object value) {
            UnitConverter converter =  BaseFrame.getUnitConverter() ;
            // Locale.ROOT keeps '.' as the decimal separator so the pattern in stringToValue can
            // read the text back. Two decimals are shown, although callbacks carry four.
            return String.format(Locale.ROOT, "%.2f %s", converter.convert((Double) value), BaseFrame.getXAxisUnit().toString());
        }
    };
}
