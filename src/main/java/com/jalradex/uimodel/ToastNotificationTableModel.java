/*
 * Holds up to 50 toast notifications for a read-only table showing time, type and message.
 * addNotification treats the list as a bounded queue, dropping the oldest row before appending
 * once the cap is reached, while setNotifications replaces the contents without applying that cap.
 */
package com.jalradex.uimodel;

import com.jalradex.common.ToastNotification;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

public class ToastNotificationTableModel extends AbstractTableModel
{
    private static final int MAX_NOTIFICATIONS = 50;
    private final ArrayList<ToastNotification> mNotifications = new ArrayList<ToastNotification>(MAX_NOTIFICATIONS);

    public void setNotifications(Collection<ToastNotification> notifications)
    {
        mNotifications.clear();
        mNotifications.addAll(notifications);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        return mNotifications.size();
    }

    @Override
    public int getColumnCount()
    {
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        ToastNotification notification = mNotifications.get(rowIndex);
        switch (columnIndex){
            case 0:
                return notification.mDate;
            case 1:
                return notification.mType;
            case 2:
                return notification.mMsg;
            default:
                return "";
        }
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        switch(columnIndex){
            case 0:
                return "TIME";
            case 1:
                return "TYPE";
            case 2:
                return "MESSAGE";
            default:
                return "";
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        ToastNotification notification = mNotifications.get(rowIndex);
        switch (columnIndex){
            case 0:
                notification.mDate = (String) aValue;
            case 1:
                notification.mType = (String) aValue;
            case 2:
                notification.mMsg = (String) aValue;
                break;
        }

        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    public void addNotification(ToastNotification notification)
    {
        // At the cap the entry at index 0 is removed and its deletion fired before the new row's
        // insertion, so listeners see indices that match the list at each step; with 50 rows, row
        // 0 goes and the new one lands at index 49.
        if (mNotifications.size() == MAX_NOTIFICATIONS){
            mNotifications.remove(0);
            fireTableRowsDeleted(0, 0);
        }

        mNotifications.add(notification);
        fireTableRowsInserted(mNotifications.size()-1, mNotifications.size()-1);
    }

    public ArrayList<ToastNotification> getNotificationss()
    {
        // Returns the backing list itself, so changes made through it bypass the cap and fire no
        // table events.
        return mNotifications;
    }

    public ToastNotification getNotification(int index){
        return mNotifications.get(index);
    }

    public void removeNotification(ToastNotification notification)
    {
        // Removes the first entry equal to the given notification; if none matches, the list is
        // unchanged but a full refresh is still fired.
        mNotifications.remove(notification);
        fireTableDataChanged();
    }
}
