/*
 * Dialog that edits a caller-owned list of application types, with one checkbox per available type
 * laid out in two columns. Boxes start checked for types already in filteredAppTypes. Apply
 * refuses an empty selection. Otherwise it rewrites filteredAppTypes in place by mapping each
 * checked label back through UiUtils.getModeTypeByDisplayName, then notifies the listener and
 * hides the dialog. The list changes only on Apply.
 */
package com.jalradex.view;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class FilterSetupDialog extends JDialog
{

   private static final String SELECT_ALL     = "Select All";
   private static final String DESELECT_ALL = "Deselect All";

   public  interface onFilterChangedListener
   {
      void onFilterChanged();
   }

   public FilterSetupDialog(@Nonnull List<ApplicationType> availableAppTypes,
                            @Nonnull List<ApplicationType> filteredAppTypes,
                            @Nonnull onFilterChangedListener listener)
   {
      setTitle("Filter Setup");
      setLayout(new MigLayout("insets 10"));

      List<PBCheckBox> appTypeCheckboxesList = new ArrayList<>();
      for (ApplicationType appType : availableAppTypes) {
         PBCheckBox checkBox = new PBCheckBox(UiUtils.getModeName(appType));
         checkBox.setSelected(filteredAppTypes.contains(appType));
         appTypeCheckboxesList.add(checkBox);
      }

      // The label starts as Select All only when the filter is empty; any existing entry gives
      // Deselect All, even if some boxes are unchecked.
      PBButton selectAllButton = new PBButton(filteredAppTypes.isEmpty() ? SELECT_ALL : DESELECT_ALL);
      selectAllButton.addActionListener(actionEvent -> {
         // The current label decides the action, and the label then flips, so repeated clicks
         // alternate between checking and unchecking every box.
         boolean isSelectAll = selectAllButton.getText().equals(SELECT_ALL);
         selectAllButton.setText(isSelectAll ? DESELECT_ALL : SELECT_ALL);
         for (PBCheckBox checkBox : appTypeCheckboxesList) {
            checkBox.setSelected(isSelectAll);
         }
      });

      JPanel leftColumn = new JPanel(new MigLayout("fill, insets 0"));
      JPanel rightColumn = new JPanel(new MigLayout("fill, insets 0"));
      int i = 0;
      for (PBCheckBox checkBox : appTypeCheckboxesList) {
         int size = appTypeCheckboxesList.size();
         // Rounds the count up to even so the left column takes the extra box; for 5 boxes the
         // size becomes 6, the first 3 go left and the last 2 go right.
         size += (size & 1);
         (i++ < size/2 ? leftColumn : rightColumn).add(checkBox, "wrap");
      }

      PBButton applyButton = new PBButton("Apply");
      applyButton.addActionListener(e -> {
         if (!isSomethingSelected(appTypeCheckboxesList)) {
            BaseFrame.showMessageDialog("At least one application mode should be selected");
            return;
         }
         // The list is cleared and refilled rather than replaced, so the caller holding the same
         // list sees the new filter.
         filteredAppTypes.clear();
         for (PBCheckBox checkBox : appTypeCheckboxesList) {
            if (checkBox.isSelected()) {
               // This depends on the display name mapping back to its type, since only the
               // checkbox text is kept.
               filteredAppTypes.add(UiUtils.getModeTypeByDisplayName(checkBox.getText()));
            }
         }
         listener.onFilterChanged();

         // The dialog is hidden, not disposed, so it can be shown again.
         setVisible(false);
      });

      add(selectAllButton, "wrap");
      add(new JSeparator(), "pushx, growx, wrap");
      add(leftColumn, "split 2");
      add(rightColumn, "aligny top, wrap");
      add(new JSeparator(), "pushx, growx, wrap");
      add(applyButton, "pushx, align right");
   }

   private boolean isSomethingSelected(List<PBCheckBox> appTypeCheckboxesList)
   {
      for (PBCheckBox checkBox : appTypeCheckboxesList) {
         if (checkBox.isSelected()) {
            return true;
         }
      }
      return false;
   }
}
