/*
 * Shows every AtomicElement as a check box in a scrollable grid and keeps a list of the elements
 * the user has picked. A click on a box calls atomicCheckBoxClicked, which updates the list and
 * forwards the change to one optional AtomicElementColumnViewCallback. The other public methods
 * change boxes directly through setSelected, setEnabled and setVisible, which never reaches that
 * callback. Each of them therefore updates the list itself or leaves it alone.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class AtomicElementColumnViewPanel extends JPanel implements AtomicElementCheckBox.AtomicCheckBoxCallback
{ 
    /**
     * When true, a click leaves at most the clicked element in the list.
     */
    private boolean mSingleSelectMode;
    private final List<AtomicElement> mSelectedElements = new ArrayList<AtomicElement>();
    private AtomicElementCheckBox[] mAtomicElementCheckBoxes;
    
    private AtomicElementColumnViewCallback mCallback;
    public interface AtomicElementColumnViewCallback
    {
        void onAtomicElementColumnViewElementSelected(AtomicElement element, boolean selected);
    }
    
    public AtomicElementColumnViewPanel()
    {
        JPanel panel = createUI();
        setLayout(new MigLayout("fill"));
        add(panel, "push, grow");
    }
    
    public JPanel createUI()
    {        
        JPanel panel = new JPanel(new MigLayout("fill")); 
        
        AtomicElement[] elements = AtomicElement.values();
        ArrayList<AtomicElement> elementList = new ArrayList<AtomicElement>(Arrays.asList(elements));
        
        mAtomicElementCheckBoxes = new AtomicElementCheckBox[elementList.size()];
        int index = 0;
        for (AtomicElement element: elementList) {
            AtomicElementCheckBox box = new AtomicElementCheckBox(element);
            box.setCallback(this);
            mAtomicElementCheckBoxes[index++] = box;
        }

        // Boxes are created in enum order and then sorted through AtomicElementCheckBox.compareTo,
        // so the grid is alphabetical by symbol.
        Arrays.sort(mAtomicElementCheckBoxes);   
        for (int index2 = 0; index2 < mAtomicElementCheckBoxes.length; index2++) {
            // A row ends after every sixth box: indices 5, 11, 17 and so on get "wrap", giving
            // rows of six.
            if ((index2 + 1) % 6 == 0) {
                panel.add(mAtomicElementCheckBoxes[index2], "wrap");
            } else {
                panel.add(mAtomicElementCheckBoxes[index2]);
            }
        }
        
        int pw = panel.getWidth() - 1;
        int ph = panel.getHeight() - 1;
        Dimension prefScroll = new Dimension(pw, ph);
        
        final JScrollPane jScrollPane = new JScrollPane(panel);
        jScrollPane.setPreferredSize(prefScroll);
        jScrollPane.setWheelScrollingEnabled(true);        
        JPanel scrollHolder = new JPanel(new MigLayout("fill"));
        scrollHolder.add(jScrollPane, "push, grow");
        return scrollHolder;
    }
    
    public void setSelectionEnable(boolean enable) {
        for (AtomicElementCheckBox elementCheckBox : mAtomicElementCheckBoxes) {
            elementCheckBox.setSelectionEnable(enable);
        }
    }        
    
    public void setSingleSelection(boolean val) {
        mSingleSelectMode = val;
    }
    
    /**
     * Every box is re-enabled first, so boxes locked by an earlier call are freed. Each listed
     * element is then locked as checked. The selection list is not touched, because setSelected
     * fires no click.
     */
    public void disableElements(final AtomicElement[] existingElement)
    {
        for (final AtomicElementCheckBox atomicElementCheckBox : mAtomicElementCheckBoxes) {
            atomicElementCheckBox.setEnabled(true);
        }
       
        for (AtomicElement element : existingElement) {
            for (final AtomicElementCheckBox atomicElementCheckBox : mAtomicElementCheckBoxes) {
                if(atomicElementCheckBox.mElement.equals(element)) {
                    atomicElementCheckBox.setEnabled(false);
                    atomicElementCheckBox.setSelected(true);
                    // There is one box per element, so the search stops at the first match.
                    break;
                }
            }
        } 
    }
           
    /**
     * Rebuilds the list from scratch. Only enabled boxes are added, so boxes locked by
     * disableElements look checked but stay out of the list. With selectall false the list ends
     * empty.
     */
    public void doSelectAllClearAllAction(boolean selectall)
    {
        mSelectedElements.clear();
        
        for (final AtomicElementCheckBox atomicElementCheckBox : mAtomicElementCheckBoxes) {
            atomicElementCheckBox.setSelected(selectall);
            if(atomicElementCheckBox.isSelected() && atomicElementCheckBox.isEnabled()) {
               mSelectedElements.add(atomicElementCheckBox.mElement);
            }
        }
    }
    
    @Override
    public void atomicCheckBoxClicked(AtomicElement element, Boolean isSelected)
    {
        // In single-select mode the list is emptied first. A check then leaves just this element,
        // and an uncheck leaves none.
        if(mSingleSelectMode) {
            mSelectedElements.clear();
            if(isSelected) mSelectedElements.add(element);
        } else {
            if (isSelected) {
                mSelectedElements.add(element);
            } else {
                mSelectedElements.remove(element);
            }
        }
        notifyCallbackListener(element, isSelected);            
    }
    
    private void notifyCallbackListener(AtomicElement element, boolean selection) {
        if (mCallback != null) {
            mCallback.onAtomicElementColumnViewElementSelected(element, selection);
        }
    }
    
    /**
     * The symbol is upper-cased before the prefix test, so the filter "FE" shows Fe. Only
     * visibility changes; selection does not.
     */
    public void doElementFiltering(String filterStr)
    {
        if (StringUtils.isEmptyString(filterStr)) {
            for (AtomicElementCheckBox elementCheckBox : mAtomicElementCheckBoxes) {
                elementCheckBox.setVisible(true);
            }
        } else {
            for (AtomicElementCheckBox elementCheckBox : mAtomicElementCheckBoxes) {
                String name = elementCheckBox.mElement.symbol.toUpperCase();
                elementCheckBox.setVisible(name.startsWith(filterStr));
            }    
        }
    }
        
    /**
     * Clears every box, including disabled ones, then checks the boxes matching the given
     * elements. addAll copies the given entries into the panel's own list, so later changes to the
     * caller's list do not reach it.
     */
    public void setElementsSelected(final List<AtomicElement> atomicElements)
    {
        mSelectedElements.clear();

        for (final AtomicElementCheckBox atomicElementCheckBox : mAtomicElementCheckBoxes) {
            atomicElementCheckBox.setSelected(false);
        }
        
        mSelectedElements.addAll(atomicElements);         
        for (AtomicElement atomicElement : atomicElements) {
            for (final AtomicElementCheckBox atomicElementCheckBox : mAtomicElementCheckBoxes) {
                if(atomicElementCheckBox.mElement.equals(atomicElement)) {
                    atomicElementCheckBox.setSelected(true);
                }
            }
        }    
    }
    
    /**
     * Returns the panel's own list rather than a copy, so later clicks change what the caller
     * holds.
     */
    public List<AtomicElement> getSelected() {
        return mSelectedElements;
    }

    public void setCallback(AtomicElementColumnViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Empties only the list; the check boxes keep their checked look.
     */
    public void clearAll() {
        mSelectedElements.clear();
    }

    /**
     * Colors the boxes whose atomic number is in atomicNums and enables them. Other boxes keep
     * their background and are enabled unless disableUnavailable is true. For example, atomicNums
     * {26} with disableUnavailable true colors and enables the box numbered 26 and disables every
     * other box. A null color or null array resets all boxes to white and enabled.
     */
    public void setElementBackgroundColor(Color color, int[] atomicNums, boolean disableUnavailable) {
        if (color != null && atomicNums != null) {
            for (AtomicElementCheckBox checkBox: mAtomicElementCheckBoxes) {
                boolean enablePanel = !disableUnavailable;
                for (int atomicNum: atomicNums) {
                    if (atomicNum == checkBox.mElement.atomicNumber) {
                        checkBox.setBackground(color);
                        enablePanel = true;
                        break;
                    }
                }
                checkBox.setSelectionEnable(enablePanel);
            }
        } else {
            for (AtomicElementCheckBox atomicElementCheckBox : mAtomicElementCheckBoxes) {
                atomicElementCheckBox.setBackground(Color.WHITE);
                atomicElementCheckBox.setSelectionEnable(true);
            }
        }
    }
}
