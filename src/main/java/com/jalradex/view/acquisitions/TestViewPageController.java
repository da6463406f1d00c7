/*
 * Provides page navigation with Prev/Next buttons, a "Page n / total" label and a combo of page
 * numbers, and reports 0-based page indexes to a callback. setTotalPages resets to the first page
 * and refills the combo. A user choice updates the current page and calls notifycallback, which
 * disables all controls while the page loads. The owner must call setLoadCompleted after handling
 * onPageSelected, because only refreshUI re-enables the controls and brings the label and combo in
 * line with the current page.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestViewPageController extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(TestViewPageController.class);
    
	private PBComboBox<Integer> mPageCombo;
	private PBButton mPrevButton;
	private PBLabel mPageLabel;
	private PBButton mNextButton;
	
	private int mTotalPages = 0;
	private int mCurrentPage = 0;
	
	// Callback
	private TestViewPageCallback mCallback;
	
	// Page combo initialize
	private boolean mInitializingData = false;
	
	// Page controller panel
	public TestViewPageController() {
		// Component Intialize
		mPageCombo = new PBComboBox<>();
		// Selection events are ignored while the flag is set, so only user choices in the combo
		// change the page.
		mPageCombo.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!mInitializingData) {
							mCurrentPage = mPageCombo.getSelectedIndex();
							notifycallback();
						}
					}
				});
		mPrevButton = new PBButton("<");
		mPrevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label and combo catch up later through refreshUI, once setLoadCompleted is
				// called.
				mCurrentPage--;
				notifycallback();
			}
		});
		mNextButton = new PBButton(">");
		mNextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mCurrentPage++;
				notifycallback();
			}
		});
		mPageLabel = new PBLabel("Page 0 / 0");
		mPageLabel.setVerticalAlignment(SwingConstants.CENTER);
		mPageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mPageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		
		// Configure Intialize
		setLayout(new MigLayout("fillx, insets 0"));
		
		
		add(mPrevButton, "");
		add(mPageLabel, "pushx, growx");
		add(mNextButton, "");
		add(mPageCombo, "");
	
		// Refresh UI
		refreshUI();
	}
	
	// Refresh UI
	private void refreshUI() {
		// Set here because setSelectedIndex below fires the combo listener, which must not report
		// a page.
		mInitializingData = true;
		if (mTotalPages == 0) {
			mPageLabel.setText("Page 0 / 0");
		}
		else {
			// Example: total 5 and current index 4 shows "Page 5 / 5".
			mPageLabel.setText("Page " + (mCurrentPage + 1) + " / " + mTotalPages);
		}
		// Prev/Next button
		mPrevButton.setEnabled(mCurrentPage != 0);
		// Next is enabled only before the last index, so with 5 pages index 4 disables it. With 0
		// pages both buttons stay disabled, since Prev also needs an index other than 0.
		mNextButton.setEnabled(mCurrentPage < mTotalPages - 1);
		// Page Combo
		mPageCombo.setEnabled(true);
		// Guarded because selecting an index in an empty combo throws IllegalArgumentException.
		if (mPageCombo.getItemCount() > 0) 
			mPageCombo.setSelectedIndex(mCurrentPage);
		
		// Refresh UI 
		revalidate();
		repaint();
		mInitializingData = false;
	}
	
	// Notify to Callback
	private void notifycallback() {
		if (mCallback != null) {
			// The controls stay disabled until setLoadCompleted refreshes them, which blocks
			// further page changes while one is loading.
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(false);
			mPageCombo.setEnabled(false);
			mCallback.onPageSelected(mCurrentPage);
		}
	}
	
	// Set Callback
	public void setCallback(TestViewPageCallback callback) {
		mCallback = callback;
	}
	
	// Set total pages
	public void setTotalPages(int totalpages) {
		mInitializingData = true;
		mTotalPages = totalpages;
		mCurrentPage = 0;
		
		// Removing and adding items fires combo events, which the flag keeps from being reported
		// as user choices.
		mPageCombo.removeAllItems();
		for (int i = 0; i < mTotalPages; i++) {
			mPageCombo.addItem(new Integer(i + 1));
		}
		
		refreshUI();
		mInitializingData = false;
	}
	
	// Load completed
	public void setLoadCompleted() {
		refreshUI();
	}
	
	// Page controller callback
	public interface TestViewPageCallback {
		public void onPageSelected(int page);
	}
}
