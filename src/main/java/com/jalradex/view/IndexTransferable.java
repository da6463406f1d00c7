/*
 * Carries one int index through Swing data transfer under a single custom flavor, whose
 * representation class is JCheckBox; getTransferData returns the index boxed as an Integer
 * whatever flavor is passed.
 */
package com.jalradex.view;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JCheckBox;

class IndexTransferable implements Transferable {
    public static final DataFlavor INDEX_DATA_FLAVOR = new DataFlavor(JCheckBox.class, "java/index");
    private int mIndex;

    public IndexTransferable(int index) {
        mIndex = index;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { INDEX_DATA_FLAVOR };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(INDEX_DATA_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        return mIndex;
    }
}
