/*
 * Shows an intensity ratio as two rows of region chips, numerator above a separator and
 * denominator below, with a plus icon between neighbouring chips in each row. setController must
 * come first, with a CalCurvesControllerInterface, because setIRRatio stores the curve and calls
 * refresh, which rebuilds both rows from the controller's numerator and denominator lists.
 * Clicking an add button or selecting a chip is only passed on to the registered ChangeListeners.
 * Delete, rename and enable/disable write straight back through the controller and then fire a
 * change event. Every region box, from both rows, is kept in one shared list that refresh clears
 * and refills and that selection, updateRegion and the border colour all read.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.SVGIcon;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.utils.IconFactory;
import com.jalradex.view.BasePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.transcoder.TranscoderException;

public class IRBox extends BasePanel {
    private static final int ADD_BUTTON_WIDTH = 25;
    private static final int ADD_BUTTON_HEIGHT = 40;

    /**
     * A HashSet, so registering the same listener twice keeps one entry, and listeners are
     * notified in no fixed order.
     */
    private Set<ChangeListener> mListeners = new HashSet<>();
    /**
     * Holds the boxes of both rows together, so selection is exclusive across numerator and
     * denominator, and an empty list means neither side has a region.
     */
    private List<RegionBox> mListOfRegionBox = new ArrayList<>();
    /**
     * When null there is nothing to edit: refresh empties both rows and hides both add buttons.
     */
    private Object mIRCurve;
    private CalCurvesControllerInterface mController;
    private JScrollPane mNumScroll;
    private JScrollPane mDenomScroll;
    private final JPanel mNumLayout;
    private final JPanel mDemLayout;
    private final PBButton mNumAddButton;
    private final PBButton mDemAddButton;

    public IRBox() {
        // "ins 0" removes the panel's insets so the titled border hugs the two rows.
        super(new MigLayout("fill, ins 0"));

        setBorder(createBorder(Color.LIGHT_GRAY));

        mNumAddButton = createAddNewButton();
        mNumAddButton.setToolTipText("Add Region For Numerator");
        mNumAddButton.addActionListener(mOnNumAdd);
        mNumAddButton.setSize(ADD_BUTTON_WIDTH, ADD_BUTTON_HEIGHT);
        // Hidden until refresh sees a non-null curve.
        mNumAddButton.setVisible(false);
        // "split" keeps the add button in the same cell as the numerator scroll pane, so the
        // button sits at the start of its row.
        add(mNumAddButton, "split");

        mNumLayout = new JPanel(new MigLayout("fill, ins 0, nogrid"));
        mNumScroll = new JScrollPane(mNumLayout);
        mNumScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Rows only scroll sideways; with vertical scrolling off, a long row of chips stays a
        // single line.
        mNumScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        /* Leave room below the regions for the horizontal scroll bar */
        int scrollBarHeight = mNumScroll.getHorizontalScrollBar().getPreferredSize().height;
        mNumLayout.setBorder(BorderFactory.createEmptyBorder(0, 0, scrollBarHeight, 0));


        mNumScroll.setBorder(null);
        // "hmin pref" keeps the scroll pane from shrinking below its preferred height, so chips
        // and the reserved scroll bar space are not clipped.
        add(mNumScroll, "grow, hmin pref, pushy, wrap");

        JSeparator separator = new JSeparator();
        separator.setBorder(BorderFactory.createEmptyBorder());
        // Splits the numerator row from the denominator row below it.
        add(separator, "growx, pushx, wrap");

        mDemAddButton = createAddNewButton();
        mDemAddButton.setToolTipText("Add Region For Denominator");
        mDemAddButton.addActionListener(mOnDemAdd);
        mDemAddButton.setSize(ADD_BUTTON_WIDTH, ADD_BUTTON_HEIGHT);
        mDemAddButton.setVisible(false);
        add(mDemAddButton,  "split");

        mDemLayout = new JPanel(new MigLayout("fill, ins 0, nogrid"));
        mDenomScroll = new JScrollPane(mDemLayout);
        mDenomScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mDenomScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        /* Leave room below the regions for the horizontal scroll bar */
        scrollBarHeight = mDenomScroll.getHorizontalScrollBar().getPreferredSize().height;
        mDemLayout.setBorder(BorderFactory.createEmptyBorder(0, 0, scrollBarHeight, 0));


        mDenomScroll.setBorder(null);
        add(mDenomScroll, "grow, hmin pref, pushy");
    }

    @Override
    public void setController(BaseControllerInterface _controller) {
        // The cast means any controller that is not a CalCurvesControllerInterface fails here with
        // a ClassCastException.
        mController = (CalCurvesControllerInterface) _controller;
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent _event, Object _data) {

    }

    /**
     * Passes true so listeners know the numerator button was pressed; the denominator handler
     * passes false. Neither handler adds a region itself.
     */
    private ActionListener mOnNumAdd = e -> {
        for (ChangeListener listener : mListeners) {
            listener.addClicked(true);
        }
    };

    private ActionListener mOnDemAdd = e -> {
        for (ChangeListener listener : mListeners) {
            listener.addClicked(false);
        }
    };

    /**
     * Makes selection exclusive: the given box is selected, every other box in either row is
     * deselected, and then each listener gets the box's region.
     */
    private void doOnRegionBoxSelected(RegionBox _box) {
        _box.mRegionButton.setSelected(true);
        Object region = _box.mRegion;

        for (RegionBox regionBox : mListOfRegionBox) {
            if (regionBox != _box) {
                regionBox.mRegionButton.setSelected(false);
            }
        }

        for (ChangeListener listener : mListeners) {
            listener.onRegionSelected(region);
        }
    }

    /**
     * Rounded one-pixel line border titled "Intensity Ratio"; refresh and the plus cleanup pass
     * red when no regions exist and light grey otherwise.
     */
    private Border createBorder(Color _color) {
        return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(_color, 1, true),
                "Intensity Ratio", TitledBorder.LEFT, TitledBorder.TOP, BaseFrame.ROBOTO_BLACK);
    }

    /**
     * Rebuilds both rows from scratch, so chip state such as selection is lost on each call. Each
     * row starts with horizontal glue, so a plus icon can never be the row's first component.
     */
    private void refresh() {
        mNumLayout.removeAll();
        mDemLayout.removeAll();
        mListOfRegionBox.clear();

        if (mIRCurve == null) {
            mDemAddButton.setVisible(false);
            mNumAddButton.setVisible(false);
            return;
        }

        mDemAddButton.setVisible(true);
        mNumAddButton.setVisible(true);

        //----------------------------------------------------------------------
        //numerator layout
        mNumLayout.add(Box.createHorizontalGlue());
        int plusCnt = 0;
        // A null list is replaced in the controller by an empty one, so the loop and the delete
        // handler below can always iterate it.
        if (mController.getNumerator(mIRCurve) == null) {
            mController.setNumerator(mIRCurve, new ArrayList<>());
        }

        for (Object o : mController.getNumerator(mIRCurve)) {
            final RegionBox newBox = new RegionBox();
            newBox.setRegion(o);
            mNumLayout.add(newBox, "w pref!");
            mListOfRegionBox.add(newBox);
            Component plusSymbol = createPlusSymbol();
            {
                // A plus follows every box except the last. With three regions the row reads glue,
                // R1, +, R2, +, R3, and plusCnt stops at 2.
                if (plusCnt < mController.getNumerator(mIRCurve).size() - 1) {
                    mNumLayout.add(plusSymbol, "w pref!");
                    ++plusCnt;
                }
            }

            // Copies the list, removes the first element equal to this box's region, and writes
            // the copy back. Only the box is taken out of the row, which can leave a stray plus
            // icon; doPlusSignCleanUp removes it.
            newBox.mOnDeleteClickedRunnable = () -> {
                List<Object> newRegions = new ArrayList<>(
                        mController.getNumerator(mIRCurve));
                newRegions.remove(newBox.mRegion);
                this.mController.setNumerator(mIRCurve, newRegions);

                mNumLayout.remove(newBox);
                mListOfRegionBox.remove(newBox);
                this.fireIRChangeEvent();

                // now do check to clean up any issues
                doPlusSignCleanUp(mNumLayout);
                revalidate();
                repaint();
            };
        }

        //----------------------------------------------------------------------
        //denominator layout
        mDemLayout.add(Box.createHorizontalGlue());
        // Reset so the denominator row counts its own plus icons.
        plusCnt = 0;
        if (mController.getDenominator(mIRCurve) == null) {
            mController.setDenominator(mIRCurve, new ArrayList<>());
        }

        for (Object o : mController.getDenominator(mIRCurve)) {
            final RegionBox newBox = new RegionBox();
            newBox.setRegion(o);
            mDemLayout.add(newBox, "w pref!");
            mListOfRegionBox.add(newBox);
            Component plusSymbol = createPlusSymbol();
            {
                if (plusCnt < mController.getDenominator(mIRCurve).size() - 1) {
                    mDemLayout.add(plusSymbol, "w pref!");
                    ++plusCnt;
                }
            }

            newBox.mOnDeleteClickedRunnable = () -> {
                ArrayList<Object> newRegions = new ArrayList<>(
                        mController.getDenominator(mIRCurve));
                newRegions.remove(newBox.mRegion);
                this.mController.setDenominator(mIRCurve, newRegions);

                mDemLayout.remove(newBox);
                mListOfRegionBox.remove(newBox);
                this.fireIRChangeEvent();

                // now do check to clean up any issues
                doPlusSignCleanUp(mDemLayout);
                revalidate();
                repaint();
            };
        }


        // Red when both the numerator and denominator lists are empty.
        if (mListOfRegionBox.isEmpty()) {
            setBorder(createBorder(Color.RED));
        } else {
            setBorder(createBorder(Color.LIGHT_GRAY));
        }
        //----------------------------------------------------------------------

        revalidate();
        repaint();
    }

    /**
     * when regions are added/removed we need to clean up some
     * of the plus signs which are unneeded.
     *
     * @param _box -- assumes this is either Numerator or Denominator box
     */
    private void doPlusSignCleanUp(JPanel _box) {
        // grab all components on the panel
        // track which we are gonna get rid of
        // note if we get rid of the wrong ++ then it wont be a big deal
        // that will happen if two ++ are together which is an invalid condition

        // LOOK FOR:
        // get rid of ++ when
        // 1.) It is the FIRST component
        // 2.) It is the LAST component
        // 3.) It is not between two regions

        // need to do a two pass since we are removing items
        ArrayList<Component> componentsToDelete = new ArrayList<>();

        // check each component
        for (int index = 0; index < _box.getComponentCount(); index++) {
            // Plus icons are recognised by being PBLabel. Deleting R2 from glue, R1, +, R2, +, R3
            // leaves two adjacent plus icons; the first one has R1 before it and a plus after it,
            // so it is marked and the scan stops, leaving glue, R1, +, R3.
            Component component = _box.getComponent(index);
            if (component instanceof PBLabel) {
                //handle check if it is first or last
                if (index== 0 || index == _box.getComponentCount() - 1)
                {
                    // Deleting the last region leaves a trailing plus at the final index, which is
                    // marked here.
                    componentsToDelete.add(component);
                }
                else
                {
                    Component prevComponent = _box.getComponent(index - 1);
                    Component nextComponent = _box.getComponent(index + 1);
                    // Two plus icons next to each other with the first one already passed means
                    // removal could hit the wrong one, so the scan stops without marking anything
                    // more.
                    if(prevComponent instanceof PBLabel)
                    {
                        // this is a major error condition as we can't have two ++ together
                        // since we may remove the wrong one, stop checking
                        break;
                    }
                    else if(prevComponent instanceof RegionBox)
                    {
                        // ok
                        if(!(nextComponent instanceof RegionBox))
                        {
                            // the ++ is not followed by a region, remove it
                            componentsToDelete.add(component);
                            // The scan stops after one middle removal, since a single delete
                            // leaves at most one extra plus.
                            break;
                        }
                    }
                    else
                    {
                        // the ++ is not preceded by a region, remove it
                        componentsToDelete.add(component);
                        // Reached when the plus has the leading glue before it, as after deleting
                        // R1 from glue, R1, +, R2, giving glue, +, R2.
                        break;
                    }
                }
            }
        }

        // now we need to remove the bad components
        for (Component component : componentsToDelete) {
            // Removal waits until after the scan so component indices stay stable while the
            // neighbours are checked.
            _box.remove(component);
        }

        // Uses the shared list, which the delete handler has already updated.
        if (mListOfRegionBox.isEmpty()) {
            setBorder(createBorder(Color.RED));
        } else {
            setBorder(createBorder(Color.LIGHT_GRAY));
        }
    }

    /**
     * Entry point for showing a new ratio; a null argument empties and disables the panel.
     */
    public void setIRRatio(Object _irRatio) {
        mListOfRegionBox.clear();
        mIRCurve = _irRatio;
        refresh();
    }

    /**
     * Swaps the region in the selected box only, without a refresh and without touching the
     * controller's lists. The curve field is updated too, so later change events carry the new
     * curve.
     */
    public void updateRegion(Object _curve, Object _region) {
        mIRCurve = _curve;
        for (RegionBox box : mListOfRegionBox) {
            if (box.mRegionButton.isSelected()) {
                box.setRegion(_region);
            }
        }
    }

    /**
     * Matches by equals and selects only the first matching box, notifying listeners as a click
     * would; if nothing matches, nothing changes.
     */
    public void setSelectedRegion(Object _region) {
        for (RegionBox box : mListOfRegionBox) {
            if (box.mRegion.equals(_region)) {
                doOnRegionBoxSelected(box);
                break;
            }
        }
    }

    /**
     * The cleanup relies on plus icons being the only PBLabel in a row.
     */
    private Component createPlusSymbol() {
        SVGIcon icon = IconFactory.createIcon("/icons/svg/add202.svg", 15, 15);
        PBLabel retval = new PBLabel(icon);
        retval.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        return retval;
    }

    /**
     * Used for both add buttons; the content area is not filled, so only the plus icon shows.
     */
    private PBButton createAddNewButton() {
        SVGIcon icon = IconFactory.createIcon("/open-iconic/svg/plus.svg", 15, 15);
        PBButton retval = new PBButton(icon);
        retval.setContentAreaFilled(false);
        return retval;
    }

    /**
     * A chip with a name button that selects the region and a settings button that opens a menu to
     * enable, delete or rename it.
     */
    private class RegionBox extends JPanel {
        public Object mRegion;
        /**
         * Set by refresh; while it is null, confirming a delete does nothing.
         */
        public Runnable mOnDeleteClickedRunnable;
        public final PBButton mRegionButton;
        private final PBButton mEditButton;
        private final JPopupMenu mContextMenu;
        private Icon mDisabledIcon = IconFactory.createIcon("/open-iconic/svg/x.svg", 12, 12);
        public JCheckBoxMenuItem mEnableDisableRegion;

        /**
         * A disabled region shows an x icon on a red background; an enabled one clears the icon
         * and takes the default background of a new PBButton.
         */
        private void updateEnabledDisplayDisplay() {
            if (mController.isRegionDisabled(mRegion)) {
                mRegionButton.setIcon(mDisabledIcon);
                mRegionButton.setBackground(Color.RED);
            } else {
                mRegionButton.setIcon(null);
                mRegionButton.setBackground(new PBButton().getBackground());
            }
        }

        /**
         * Shows "<NO NAME>" when the controller returns an empty name, and sets the checkbox to
         * checked when the region is enabled. The controller must be set before this is called.
         */
        public void setRegion(Object _region) {
            mRegion = _region;
            String name = mController.getRegionName(mRegion);
            if (StringUtils.isEmptyString(name)) {
                mRegionButton.setText("<NO NAME>");
            } else {
                mRegionButton.setText(name);
            }

            mEnableDisableRegion.setSelected(!mController.isRegionDisabled(mRegion));
            updateEnabledDisplayDisplay();
        }

        /**
         * Updates the label only; the enabled state and the checkbox are left as they are.
         */
        public void refreshUI() {
            String name = mController.getRegionName(mRegion);
            if (StringUtils.isEmptyString(name)) {
                mRegionButton.setText("<NO NAME>");
            } else {
                mRegionButton.setText(name);
            }
        }

        public RegionBox() {
            super(new MigLayout("fill, ins 0, nogrid"));

            mContextMenu = new JPopupMenu("Edit");

            // Starts checked; setRegion overwrites it from the controller.
            mEnableDisableRegion = new JCheckBoxMenuItem("Enable");
            mEnableDisableRegion.setSelected(true);
            mEnableDisableRegion.addActionListener(mOnRegionEnableDisableClicked);
            mContextMenu.add(mEnableDisableRegion);
            mContextMenu.add(new JSeparator());

            JMenuItem deleteItem = new JMenuItem("Delete");
            deleteItem.addActionListener(mOnDeleteClicked);
            mContextMenu.add(deleteItem);

            JMenuItem renameItem = new JMenuItem("Rename");
            renameItem.addActionListener(mOnRenameClicked);
            mContextMenu.add(renameItem);
            // The menu also opens on a right-click over the box.
            this.setComponentPopupMenu(mContextMenu);

            mRegionButton = new PBButton();
            mRegionButton.setToolTipText("Config Settings");
            mRegionButton.addActionListener(e -> doRegionToggled());
            add(mRegionButton, "w pref!");

            mEditButton = createEditButton();
            mEditButton.setToolTipText("Edit Options");
            mEditButton.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the menu at the settings button's bottom-right corner.
                    mContextMenu.show(mEditButton, mEditButton.getWidth(), mEditButton.getHeight());
                }
            });
            add(mEditButton, "w pref!");
        }

        /**
         * If the SVG fails to transcode, the stack trace is printed and the button is returned
         * with no icon.
         */
        private PBButton createEditButton() {
            PBButton retval = new PBButton();
            retval.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            SVGIcon icon = null;
            try {
                icon = new SVGIcon(getClass().getResource("/icons/svg/settings60.svg").toString(), 12, 12);
            } catch (TranscoderException e) {
                e.printStackTrace();
            }
            retval.setOpaque(false);
            retval.setContentAreaFilled(false);
            retval.setIcon(icon);
            return retval;
        }

        private void doRegionToggled() {
            doOnRegionBoxSelected(this);
        }

        private final ActionListener mOnDeleteClicked = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The window ancestor is cast to JFrame, so the box must be shown inside a JFrame.
                JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(RegionBox.this);
                String message = String.format("Delete '%s': Are you sure?", mController.getRegionName(mRegion));
                int selected = JOptionPane.showConfirmDialog(topFrame, message, "Are You Sure?", JOptionPane.YES_NO_OPTION);
                // Any answer other than Yes, including closing the dialog, leaves the region in
                // place.
                if (selected == JOptionPane.YES_OPTION) {
                    if (mOnDeleteClickedRunnable != null) {
                        mOnDeleteClickedRunnable.run();
                    }
                }
            }
        };

        private final ActionListener mOnRenameClicked = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String newName = JOptionPane.showInputDialog("Enter New Region Name: ", mController.getRegionName(mRegion));
                // An empty entry keeps the old name, but the label refresh and the change event
                // still run.
                if (!StringUtils.isEmptyString(newName)) {
                    mController.setRegionName(mRegion, newName);
                }
                refreshUI();
                fireIRChangeEvent();
            }
        };

        private final ActionListener mOnRegionEnableDisableClicked = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A checked "Enable" means enabled, so the disabled flag is stored as its
                // negation.
                mController.setRegionDisabled(mRegion, !mEnableDisableRegion.isSelected());

                updateEnabledDisplayDisplay();
                fireIRChangeEvent();
            }
        };
    }

    /**
     * The registered listeners receive add clicks, region selections and ratio changes.
     */
    public void addChangeListener(ChangeListener _listener) {
        mListeners.add(_listener);
    }

    public void removeChangeListener(ChangeListener _listener) {
        mListeners.remove(_listener);
    }

    /**
     * Passes the current curve, which may be null if no ratio has been set.
     */
    public void fireIRChangeEvent() {
        for (ChangeListener cl : mListeners) {
            cl.onChange(mIRCurve);
        }
    }

    /**
     * addClicked receives true for the numerator button and false for the denominator button;
     * onChange gets the curve after a region is deleted, renamed, enabled or disabled.
     */
    public interface ChangeListener {
        public void onChange(Object _irRatio);

        public void addClicked(boolean _isNum);

        public void onRegionSelected(Object _region);
    }

}
