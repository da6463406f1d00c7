/*
 * Supplies atomic elements to a combo box, sorted by ATOMIC_NAME_COMPARATOR, and keeps one
 * selected element.
 */
package com.jalradex.uimodel;

import com.jalradex.AtomicElement;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ElementComboBoxModel extends AbstractListModel<AtomicElement> implements ComboBoxModel<AtomicElement> {

    public ArrayList<AtomicElement> mElements = new ArrayList<>();
    private AtomicElement mSelectedObject;

    public ElementComboBoxModel() {
        AtomicElement elements[] = new AtomicElement[AtomicElement.values().length];
        System.arraycopy(AtomicElement.values(), 0, elements, 0, elements.length);
        Arrays.sort(elements, AtomicElement.ATOMIC_NAME_COMPARATOR);
        mElements.addAll(Arrays.asList(elements));
    }

    @Override
    public int getSize() {
        return mElements.size();
    }

    @Override
    public AtomicElement getElementAt(int i) {
        return mElements.get(i);
    }


    @Override
    public void setSelectedItem(Object anObject) {
        // Fires only when the selection actually changes; the -1, -1 indexes follow the Swing
        // combo box convention for a selection change. A value that is not an AtomicElement fails
        // the cast.
        if ((mSelectedObject != null && !mSelectedObject.equals( anObject )) || mSelectedObject == null && anObject != null) {
            mSelectedObject = (AtomicElement)anObject;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem() {
        return mSelectedObject;
    }


    /**
     * Appends without firing an event, so an open list is not told about the new element.
     */
    public void addElement(AtomicElement element) {

        mElements.add(element);
    }
}
