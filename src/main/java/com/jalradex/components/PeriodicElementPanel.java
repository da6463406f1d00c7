/*
 * Shows one element as a tile with its atomic number above its symbol, plus, in assay mode, a text
 * field between them for entering a number. In selection mode, a mouse release on the tile or
 * either label toggles selection and reports the new state to the callback. In assay mode, clicks
 * do nothing and selection instead follows whether a non-negative number has been typed. A
 * selected tile gets a green 5-pixel border, while the unselected border has the same width in the
 * background color, so the tile keeps its size.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class PeriodicElementPanel extends JPanel {
    public AtomicElement mElement;
    public boolean mSelectable;
    private ElementSelectionCallback mElementSelectedCallback;
    private boolean mSelected = false;
    /**
     * Reacts to mouse release rather than click, so the toggle happens even if the pointer moved
     * between press and release.
     */
    MouseListener mMouseReleasedListener = new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);

            // Defer mouse click handling to parent container
            doMouseClicked();
        }
    };
    private PBLabel mAtomicNum;
    private PBLabel mAtomicSymbol;
    private JTextField mAssayTextField;
    private final boolean mAssayMode;
    /**
     * -1 stands for no usable value, whether the field is blank or holds invalid text;
     * isAssayValid tells these two cases apart.
     */
    private double mAssayValue = -1;    // -1 means not set
    private boolean mIsAssayValid = true;

    private final Border mGreenBorder = BorderFactory.createLineBorder(Color.GREEN, 5, true);

    public PeriodicElementPanel(AtomicElement element, ElementSelectionCallback callback) {
        mElement = element;
        mElementSelectedCallback = callback;
        mAssayMode = false;

        // Assay panels start out not selectable by mouse, since their selection is driven by the
        // typed value.
        mSelectable = !mAssayMode;
        doLayoutSetup();
    }

    public PeriodicElementPanel(AtomicElement element, ElementSelectionCallback callback, boolean assayMode) {
        mElement = element;
        mElementSelectedCallback = callback;
        mAssayMode = assayMode;

        mSelectable = !mAssayMode;
        doLayoutSetup();
    }

    /**
     * Enabling restores the mode-based rule, so an assay panel stays unclickable; unlike
     * setSelectable, this leaves the labels' enabled state alone.
     */
    public void setSelectionEnable(boolean enable) {
        if (enable) {
            mSelectable = !mAssayMode;
        } else {
            mSelectable = false;
        }
    }

    private void doLayoutSetup() {
        setLayout(new MigLayout("fill, insets 0", "[grow, fill]"));
        this.setBorder(BorderFactory.createLineBorder(this.getBackground(), 5, true));

        setBackgroundColor(Color.white);

        mAtomicNum = new PBLabel(String.format("%d", mElement.atomicNumber));
        mAtomicNum.addMouseListener(mMouseReleasedListener);
        mAtomicNum.setHorizontalAlignment(JLabel.CENTER);

        mAtomicSymbol = new PBLabel(mElement.symbol);
        mAtomicSymbol.setFont(new Font(mAtomicSymbol.getFont().getName(), Font.BOLD, 14));
        mAtomicSymbol.addMouseListener(mMouseReleasedListener);
        mAtomicSymbol.setHorizontalAlignment(JLabel.CENTER);

        mAssayTextField = new JTextField("");
        mAssayTextField.setHorizontalAlignment(JTextField.CENTER);
        // Re-evaluates after every key release, so the field color and the selection track the
        // text as it is typed.
        mAssayTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                doEvaluateAssay();
            }
        });

        mAtomicNum.setOpaque(false);
        mAtomicSymbol.setOpaque(false);

        add(mAtomicNum, "center, wrap");

        if (mAssayMode) {
            add(mAssayTextField, "center, pushx, growx, wrap");
        }

        add(mAtomicSymbol, "center");

        addMouseListener(mMouseReleasedListener);
    }

    /**
     * NOTE: Use parent panel's mouse handler, since this container has child components with
     * mouse handlers, any mouse event may trapped by child component, rather than parent
     * container (this)
     */
    private synchronized void doMouseClicked() {
        if (!mSelectable) return;

        // The selection is toggled before notifying, so the callback sees the new state when it
        // reads the panel.
        setSelected(!mSelected);
        doNotifyCallback();
    }

    /**
     * setSelected never calls this itself, so programmatic changes and assay evaluation do not
     * reach the callback.
     */
    private synchronized void doNotifyCallback() {
        if (mElementSelectedCallback != null) {
            if (mSelected) {
                mElementSelectedCallback.doElementSelected(this);
            } else {
                mElementSelectedCallback.doElementUnSelected(this);
            }
        }
    }

    /**
     * Set periodic element as highlighted
     */
    public synchronized void setSelected(boolean val) {
        mSelected = val;

        if (mSelected) {
            this.setBorder(mGreenBorder);
        } else {
            // The border color is read again each time, so the hidden border matches the current
            // background color.
            this.setBorder(BorderFactory.createLineBorder(this.getBackground(), 5, true));
        }
    }

    /**
     * Set whether periodic element can be select.
     * If unselectable, it can't be as "selected"
     */
    public synchronized void setSelectable(boolean val) {
        // Unlike setSelectionEnable, passing true here makes even an assay panel clickable, and
        // the enabled state also greys out the labels.
        mSelectable = val;
        setEnabled(val);

        mAtomicSymbol.setEnabled(val);
        mAtomicNum.setEnabled(val);
    }

    /**
     * Outcomes: blank text gives white, valid, -1 and not selected; "2.5" gives green, valid, 2.5
     * and selected, and "0" is accepted the same way; "-3" or "abc" gives red, invalid and -1.
     */
    private void doEvaluateAssay() {
        setSelected(false);
        mIsAssayValid = false;
        mAssayValue = -1;
        String val = mAssayTextField.getText().trim();
        if (StringUtils.isEmptyString(val)) {
            mAssayTextField.setBackground(Color.WHITE);
            mIsAssayValid = true;
            mAssayValue = -1;
        } else {
            try {
                mAssayValue = Double.parseDouble(val);
                if (mAssayValue >= 0) {
                    mAssayTextField.setBackground(Color.GREEN);
                    setSelected(true);
                    mIsAssayValid = true;
                } else {
                    mAssayValue = -1;
                    mAssayTextField.setBackground(Color.RED);
                }
            } catch (NumberFormatException ex) {
                mAssayValue = -1;
                mAssayTextField.setBackground(Color.RED);
            }
        }
    }

    /**
     * Get the assay value
     */
    public double getAssayValue() {
        return mAssayValue;
    }

    /**
     * Set the assay value
     *
     * @param assayValue Assay value
     */
    public void setAssayValue(double assayValue) {
        mAssayValue = assayValue;

        // Locale.ROOT keeps a period as the decimal separator so Double.parseDouble can read the
        // text back. Up to four fraction digits are shown, so 1.23456 shows as 1.2346 and 3.0 as
        // 3.
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMaximumFractionDigits(4);

        mAssayTextField.setText(format.format(assayValue));
        // The stored value ends up as the parsed text, so it is rounded to four places; a negative
        // argument leaves -1 and marks the field red.
        doEvaluateAssay();
    }

    public void clearAssayValue() {
        // Empty text evaluates as valid with -1 and clears the selection.
        mAssayTextField.setText("");
        doEvaluateAssay();
    }

    /**
     * True when the field is blank or holds a non-negative number.
     */
    public boolean isAssayValid() {
        return mIsAssayValid;
    }

    public void setBackgroundColor(Color color) {
        this.setBackground(color);
    }

    /**
     * Receives the panel itself after a mouse toggle; which method is called depends on the new
     * selection state.
     */
    public interface ElementSelectionCallback {
        void doElementSelected(PeriodicElementPanel panel);

        void doElementUnSelected(PeriodicElementPanel panel);
    }

}
