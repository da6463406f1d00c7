/*
 * Shows a single row of eleven command buttons for grade libraries and grades, and turns each
 * click into a GradeLibraryPanelEvent on a shared Guava EventBus. A click clears every button's
 * selected state, marks the clicked button and posts an event with that button's own action code,
 * 1 to 11, naming this panel as originator. The panel also subscribes to the same bus, and events
 * from other originators with action 0 clear the selection on the Swing event thread. The bus is
 * injected only after construction, so no button may be clicked before injection is done.
 */
package com.jalradex.view.gradelibraries;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.components.PBButton;
import com.jalradex.events.GradeLibraryPanelEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradeLibraryNavPanel extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(GradeLibraryNavPanel.class);
	/**
	 * Holds the panel itself because inside the anonymous listeners `this` is the listener. The
	 * subscriber compares against this reference to skip its own events.
	 */
	private final Object POST_ORIGINATOR = this;

	private PBButton mClone;
	private PBButton mAdd;
	private PBButton mDelete;

	private PBButton mImport;
	private PBButton mExport;

	private PBButton mAddGrade;
	private PBButton mDeleteGrade;

	private PBButton mShowSelectedGrades;
	private PBButton mShowAllGrades;
	private PBButton mShowTableColumns;

	private PBButton mRename;

	private JScrollPane mScrollPane;

	/**
	 * Guice injects fields before methods, so the setter below runs after this field is filled.
	 * The setter's value is the one kept and registered with.
	 */
	@Inject
	EventBus mGlobalEventBus;

	/**
	 * Registers the panel so onGradeLibraryPanelEvent receives posts; without it the panel would
	 * still post but never react to action 0.
	 */
	@Inject
	void setGlobalEventBus(EventBus value) {
		mGlobalEventBus = value;
		mGlobalEventBus.register(this);
	}

	/**
	 * Builds the buttons and layout, then clears every selection; no bus exists yet, so nothing
	 * here may post.
	 */
	public GradeLibraryNavPanel() {
		super();

		mScrollPane = new JScrollPane(createNavPanel());
		mScrollPane.setBorder(null);
		// Horizontal scrolling keeps its default, so a panel narrower than the buttons can still
		// scroll sideways.
		mScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		setLayout(new MigLayout("fillx, insets 0"));
		add(mScrollPane, "push, grow");

		doRefresh();
	}

	/**
	 * Creates the eleven buttons, each with an HTML label (mostly two centred lines), a tooltip
	 * and its own listener, and places them all in one MigLayout cell.
	 */
	private JPanel createNavPanel() {
		JPanel wpanel = new JPanel(new MigLayout("fill"));

		mClone = new PBButton("<HTML><CENTER>Clone<BR>Lib</BR></CENTER></HTML>");
		mClone.addActionListener(mOnCloneSelected);
		mClone.setToolTipText("Clone Grade Library.");

		mAdd = new PBButton("<HTML><CENTER>Add<BR>Lib</BR></CENTER></HTML>");
		mAdd.addActionListener(mOnAddSelected);
		mAdd.setToolTipText("Add Grade Library.");

		mDelete = new PBButton("<HTML><CENTER>Delete<BR>Lib</BR></CENTER></HTML>");
		mDelete.addActionListener(mOnDeleteSelected);
		mDelete.setToolTipText("Delete Grade Library.");

		mImport = new PBButton("<HTML>Import</HTML>");
		mImport.addActionListener(mOnImportSelected);
		mImport.setToolTipText("Import Grade Library.");

		mExport = new PBButton("<HTML>Export</HTML>");
		mExport.addActionListener(mOnExportSelected);
		mExport.setToolTipText("Export Grade Library.");

		mAddGrade = new PBButton("<HTML><CENTER>Add<BR>Grade</BR></CENTER></HTML>");
		mAddGrade.addActionListener(mOnAddGradeSelected);
		mAddGrade.setToolTipText("Add Grade.");

		mDeleteGrade = new PBButton("<HTML><CENTER>Delete<BR>Grade</BR></CENTER></HTML>");
		mDeleteGrade.addActionListener(mOnDeleteGradeSelected);
		mDeleteGrade.setToolTipText("Delete Grade.");

		mShowSelectedGrades = new PBButton("<HTML><CENTER>Show Selected<BR>Grade Values</BR></CENTER></HTML>");
		mShowSelectedGrades.addActionListener(mOnShowSelectedGradesSelected);
		mShowSelectedGrades.setToolTipText("Show Selected Grade Values.");

		mShowAllGrades = new PBButton("<HTML><CENTER>Show All<BR>Grade Values</BR></CENTER></HTML>");
		mShowAllGrades.addActionListener(mOnShowAllGradesSelected);
		mShowAllGrades.setToolTipText("Show All Grade Values.");

		mShowTableColumns = new PBButton("<HTML><CENTER>Table<BR>Columns</BR></CENTER></HTML>");
		mShowTableColumns.addActionListener(mOnShowTableColumnsSelected);
		mShowTableColumns.setToolTipText("Hide/Show Table Columns.");

		mRename = new PBButton("<HTML><CENTER>Rename<BR>Lib</BR></CENTER></HTML>");
		mRename.addActionListener(mOnRenameLibrarySelected);
		mRename.setToolTipText("Rename Library");

		// A split with no count keeps every later component in this same cell, so all eleven sit
		// in one row in the order added here, not the order created. Push and grow share the spare
		// width among them.
		wpanel.add(mAddGrade, "split, push, grow");
		wpanel.add(mDeleteGrade, "push, grow");
		wpanel.add(mShowSelectedGrades, "push, grow");
		wpanel.add(mShowAllGrades, "push, grow");
		wpanel.add(mShowTableColumns, "push, grow");
		wpanel.add(mClone, "push, grow");
		wpanel.add(mAdd, "push, grow");
		wpanel.add(mDelete, "push, grow");
		wpanel.add(mRename, "push, grow");
		wpanel.add(mImport, "push, grow");
		wpanel.add(mExport, "push, grow");

		return wpanel;
	}

	/**
	 * Resets all eleven buttons. A new button must be added here, or it would stay marked after
	 * another one is clicked.
	 */
	private void doUnselectAllButton() {
		mClone.setSelected(false);
		mAdd.setSelected(false);
		mDelete.setSelected(false);

		mAddGrade.setSelected(false);
		mDeleteGrade.setSelected(false);

		mImport.setSelected(false);
		mExport.setSelected(false);

		mShowSelectedGrades.setSelected(false);
		mShowAllGrades.setSelected(false);
		mShowTableColumns.setSelected(false);

		mRename.setSelected(false);
	}

	/**
	 * Each listener clears all selections, marks its own button and then posts its code, so at
	 * most one button appears selected. Every button has a distinct code, and none posts 0, the
	 * only code this panel reacts to.
	 */
	private final ActionListener mOnCloneSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mClone.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(1, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnAddSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mAdd.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(2, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnDeleteSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mDelete.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(3, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnImportSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mImport.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(4, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnExportSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mExport.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(5, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnAddGradeSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mAddGrade.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(6, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnDeleteGradeSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mDeleteGrade.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(7, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnShowSelectedGradesSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mShowSelectedGrades.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(8, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnShowAllGradesSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mShowAllGrades.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(9, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnShowTableColumnsSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mShowTableColumns.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(10, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnRenameLibrarySelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			GradeLibraryNavPanel.this.doUnselectAllButton();
			GradeLibraryNavPanel.this.mRename.setSelected(true);
			mGlobalEventBus.post(new GradeLibraryPanelEvent(11, POST_ORIGINATOR));
		}
	};

	/**
	 * Clears selections only; it is called by the constructor and for action-0 events.
	 */
	public void doRefresh() {
		doUnselectAllButton();
	}

	/**
	 * Guava delivers events on the posting thread, so the work is handed to the Swing event thread
	 * with invokeLater. Events this panel posted, or with no originator, are dropped before that
	 * hand-off.
	 */
	@Subscribe
	public void onGradeLibraryPanelEvent(final GradeLibraryPanelEvent event) {
		if (event.mOriginator == this || event.mOriginator == null) {
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only action 0 is handled; any other code, including button codes posted by other
				// panels, has no effect.
				switch (event.mAction) {
				case 0:
					doRefresh();
					break;

				}
			}
		});
	}
}
