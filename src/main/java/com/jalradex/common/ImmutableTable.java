/*
 * Provides a JTable in which every cell reports itself as not editable, so no row or column can
 * start cell editing.
 */
package com.jalradex.common;

import javax.swing.JTable;

public final class ImmutableTable extends JTable
{
    @Override
    public boolean isCellEditable(int row, int column)
    {
        return false;
    }
}
