/*
 * Element picker meant to sit in a dialog. It wraps an ElementControlPanel and mirrors that
 * panel's selection callbacks into a local list, enabling Save only while the list is non-empty.
 * Save marks the control saved and hides the dialog given through setDialog. The owner then checks
 * isSaved and reads getSeletecAtomicNums. setElements and setElementByAtomicNum preload the
 * selection and reset the saved flag.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;

import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FPElementsControl extends JPanel implements ElementControlPanel.ElementControlInterface
{
    static Logger logger = LoggerFactory.getLogger(FPElementsControl.class);

    private ElementControlPanel mElementControlPanel;
    private PBButton mSaveButton;
    private boolean mSaved = false;
    /**
     * Kept in step by onElementSelected and setElements. Order follows the order of selection, and
     * duplicates are not filtered.
     */
    private ArrayList<AtomicElement> mAtomicElementArrayList = new ArrayList<>();
    private JDialog mDialog;

    public FPElementsControl()
    {
        mElementControlPanel = new ElementControlPanel(false);
        mElementControlPanel.setCallback(this);
        mSaveButton = new PBButton("Save");
        mSaveButton.addActionListener(e -> doSave());

        JScrollPane scrollPane = new JScrollPane(mElementControlPanel);

        setLayout(new MigLayout("fill"));
        add(scrollPane, "push, grow, wmin pref * 1.5, wrap");
        add(mSaveButton, "pushx, align right, H 35:35:35");

        mSaveButton.setEnabled(false);

    }

    public boolean isSaved() {
        return mSaved;
    }

    public void setDialog(JDialog dialog) {
        mDialog = dialog;
    }

    /**
     * An empty selection shows a message and saves nothing. Otherwise mSaved is set before the
     * dialog is hidden, so the flag is ready when the caller reads it.
     */
    private void doSave() {

        if( mAtomicElementArrayList.isEmpty()){
            BaseFrame.showMessageDialog("No Element Selected, Save Failed.");
            return;
        }

        mSaved = true;
        if (mDialog != null) {
            mDialog.setVisible(false);
        }
    }

    /**
     * Returns null, not an empty array, when nothing is selected. Otherwise it returns atomic
     * numbers in list order; for example, elements added as 26 then 29 give {26, 29}.
     */
    public int[] getSeletecAtomicNums() {
        int[] atomicLists = null;
        if (mAtomicElementArrayList != null && !mAtomicElementArrayList.isEmpty()) {
            atomicLists = new int[mAtomicElementArrayList.size()];
            int i = 0;
            for (AtomicElement element : mAtomicElementArrayList) {
                atomicLists[i] = element.atomicNumber;
                i++;
            }
        }
        return atomicLists;
    }

    @Override
    public void onElementSelected(AtomicElement element, boolean isSelected) {
        if( isSelected )
        {
            mAtomicElementArrayList.add(element);
        }else
        {
            // remove drops only the first equal entry.
            mAtomicElementArrayList.remove(element);
        }

        if( mAtomicElementArrayList.isEmpty()){
            mSaveButton.setEnabled(false);
        }else{
            mSaveButton.setEnabled(true);
        }
    }

    @Override
    public void doSelectAllClearAllAction(boolean selectAll) {

    }

    /**
     * Only recolors the given elements' backgrounds; the selection is untouched.
     */
    public void setAvailableElements(int[] atomicNums)
    {
        mElementControlPanel.setElementBackgroundColor(BaseFrame.AVAILABLE_COLOR, atomicNums, true);
    }

    /**
     * Converts each number with AtomicElement.getElementByAtomicNum and applies the result as the
     * selection. A null array throws when its length is read.
     */
    public void setElementByAtomicNum(int[] atomicNums) {
        ArrayList<AtomicElement> atomicElements = new ArrayList<>(atomicNums.length);

        for (int num : atomicNums) {
            atomicElements.add(AtomicElement.getElementByAtomicNum(num));
        }
        setElements(atomicElements);
    }

    /**
     * Resets mSaved and copies the given elements, treating null as none. It enables Save when any
     * remain, then pushes the list to the inner panel.
     */
    public void setElements(ArrayList<AtomicElement> elements)
    {
        mSaved = false;
        mSaveButton.setEnabled(false);
        mAtomicElementArrayList.clear();

        if (elements != null) {
            mAtomicElementArrayList.addAll(elements);
        }

        if( !mAtomicElementArrayList.isEmpty()){
            mSaveButton.setEnabled(true);
        }
        mElementControlPanel.setSelectedElements(mAtomicElementArrayList, true);
    }
}
