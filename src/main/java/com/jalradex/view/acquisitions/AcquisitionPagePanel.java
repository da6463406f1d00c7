/*
 * Lets the user step through a paged list with Prev and Next buttons and a combo of "n / total"
 * entries, and reports the chosen 1-based page number to a registered callback. Both buttons only
 * move the combo's selection. The combo's action listener then derives the page number, enables
 * each button according to where that page sits in the range, and notifies. setData rebuilds the
 * entries while a flag holds the callback back, so loading data never reports a selection; only
 * later user choices do.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class AcquisitionPagePanel extends JPanel {
	// Controls
	private PBButton mPrevButton;
	private PBButton mNextButton;
	private JComboBox mPageCombo;
	
	/**
	 * Holds the "n / total" strings; the renderer casts each value to String, so only strings
	 * belong in this model.
	 */
	private DefaultComboBoxModel mPageComboModel = new DefaultComboBoxModel();
	
	// Current Selected Page Num
	private int mSelectedPageNum = 0;
	private int mTotalPages = 0;
	
	// Callback
	private AcquisitionPageCallback mCallback;
	/**
	 * True only while setData rebuilds the model, so selection events fired by those model changes
	 * still update the buttons but skip the callback.
	 */
	private boolean mInitialingData = false;
	
	public AcquisitionPagePanel() {
		 //setup the component
		mPrevButton = new PBButton("< Prev");
		mPrevButton.addActionListener(onPrevButtonSelected);
		mNextButton = new PBButton("Next >");
	    mNextButton.addActionListener(onNextButtonSelected);
	    
	    mPageCombo = new PBComboBox(mPageComboModel);
	    mPageCombo.addActionListener(onPageComboSelected);
	    mPageCombo.setRenderer(new ComboBoxRenderer());
	    
	    setLayout(new MigLayout("fill, insets 0"));
	    setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), 
				"Pages", TitledBorder.LEFT, TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));
	    
	    add(mPrevButton, "split");
	    add(mPageCombo, "pushx, growx");
	    add(mNextButton, "");
	}
	
	// Prev combo selection
	private ActionListener onPrevButtonSelected = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int selectIndex = mPageCombo.getSelectedIndex();
			// Moving the selection fires onPageComboSelected, which does the notifying; this
			// button is only enabled when the current page is above 1.
			mPageCombo.setSelectedIndex(--selectIndex);
		}
	};
	
	// Next combo selection
	private ActionListener onNextButtonSelected = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int selectIndex = mPageCombo.getSelectedIndex();
			mPageCombo.setSelectedIndex(++selectIndex);
		}
	};
	
	// ComboBox Paging Selection
	private ActionListener onPageComboSelected = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The combo index is 0-based while the reported page is 1-based; an empty selection
			// (index -1) gives page 0.
			mSelectedPageNum = mPageCombo.getSelectedIndex() + 1;
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(false);
			// With no pages both buttons stay disabled and no callback runs.
			if (mTotalPages == 0)
				return;
			
			// Example with 5 pages: page 1 enables only Next, page 3 enables both, page 5 enables
			// only Prev.
			if (mSelectedPageNum > 1)
				mPrevButton.setEnabled(true);
			if (mSelectedPageNum < mTotalPages)
				mNextButton.setEnabled(true);
			
			// Notify to call back
			notifyCallback();
		}
	};
	
	// Callback
	private void notifyCallback() {
		if (mCallback != null &&
			!mInitialingData) {
			mCallback.onAcquisitionPageSelected(mSelectedPageNum);
		}
	}
	
	public void setCallback(AcquisitionPageCallback callback) {
		mCallback = callback;
	}
	
	public void setData(int numPages) {
		mInitialingData = true;
		// The new total is set first, because clearing the combo fires onPageComboSelected.
		mTotalPages = numPages;
		mPageComboModel.removeAllElements();
		for (int i = 0; i < numPages; i++) 
		{
			String pageText = String.format("%d / %d", i + 1, numPages);
			// Adding the first element to the empty model selects it, so page 1 ends up selected
			// with its button states set, yet no callback fires because the flag is still set.
			mPageComboModel.addElement(pageText);
		}
		mInitialingData = false;
	}
	
	class ComboBoxRenderer extends JLabel implements ListCellRenderer {
	    public ComboBoxRenderer() {
	        setOpaque(true);
	        setHorizontalAlignment(CENTER);
	        setVerticalAlignment(CENTER);
	    }
	    
	    public Component getListCellRendererComponent(JList list,
	        Object value, int index, boolean isSelected, boolean cellHasFocus)
	        
	    {
	    	setText((String) value);
	      	return this;
	    }
	}
	// Interface
	public interface AcquisitionPageCallback {
		/**
		 * Receives the 1-based page number, not the combo index.
		 */
		public void onAcquisitionPageSelected(int pageNum);
	}
}
