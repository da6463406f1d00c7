/*
 * A JTable that sets a shared font, a bold 12-point header in that font's family, and commits an
 * open edit when focus leaves the table, from either constructor.
 */
package com.jalradex.components.JalradexChart;

import com.jalradex.BaseFrame;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class PBTable extends JTable {

  public PBTable() {
    setDefaultSetting();
  }

  public PBTable(TableModel dm) {
    super(dm);
    setDefaultSetting();
  }

  private void setDefaultSetting() {
    setFont(BaseFrame.ROBOTO_BLACK);
    getTableHeader().setFont(new Font(getFont().getName(), Font.BOLD, 12));
    putClientProperty("terminateEditOnFocusLost", true);
  }
}
