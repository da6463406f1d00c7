/*
 * Shows an analysis result's test info fields in a compact read-only table and opens an editable
 * copy in a dialog when the table is clicked, or at once when pre-test fields are supplied.
 * setTest loads a finished result's fields, and setTestInfoFields loads pre-test fields. Saving
 * after a test writes the edited fields to the result through the controller and notifies the
 * callback when the Sample ID changed. Saving before a test only clears the canceled flag, and the
 * caller then collects the fields with getPreTestFields. The callback must be set before the
 * dialog window is closed, since closing calls it.
 */
package com.jalradex.view.testinfo;

import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.interfaces.TestInfoControllerInterface;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.SmartSelectorContainerTestInfoField;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.DialogManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class TestInfoPanel extends JPanel implements TestInfoTableModel.TestInfoTableCallback
{
    private AnalysisResult mResult;
    private TestInfoTable mTable;
    private TestInfoTableModel mModel;
    private HiddenTableColumnModel mColumnModel;
    private JScrollPane mTestInfoScrollPane;

    private Vector<ITestInfoField> mTestInfoFields;

    private boolean mIsExpanded = false;

    /**
     * Each list holds the names of fields whose persist or auto-increment setting has been toggled
     * an odd number of times, as kept by onPersistOrAutoChanged.
     */
    private final List<String> mPersistChangedFields = new ArrayList<String>();
    private final List<String> mAutoIncrementChangedFields = new ArrayList<String>();

    private PBButton mSaveButton;
    private JDialog mDialog;
    private boolean mIsSaving;
    private boolean mIsBeforeTest;
    private boolean mTestCanceled;
    private TestInfoControllerInterface mController;
    private TestInfoInterface mCallback;
    private String mOldSampleId = "";

    public TestInfoPanel()
    {
        doScreenLayout();
    }

    public void setController(TestInfoControllerInterface controller)
    {
        mController = controller;
    }

    private void doScreenLayout()
    {
        mModel = new TestInfoTableModel( false );
        mModel.setCallback(this);
        mColumnModel = new HiddenTableColumnModel();
        mTable = new TestInfoTable(mModel, mColumnModel);
        mTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);

                // The flag stops further clicks from opening a second dialog while one is showing.
                if(!mIsExpanded)
                {
                    mIsExpanded =  true;
                    showEditableTable();
                }
            }
        });

        // Hides column 3 before column 2: removing the higher index first keeps index 2 pointing
        // at the original third column, whereas hiding 2 first would shift the old column 3 down
        // to index 2 and hideColumn(3) would then take a different column.
        mColumnModel.hideColumn(3);
        mColumnModel.hideColumn(2);

        setLayout(new MigLayout("fill, insets 0"));
        mTestInfoScrollPane = new JScrollPane(mTable);
        mTestInfoScrollPane.setWheelScrollingEnabled( true );

        add(mTestInfoScrollPane, "push, grow");
    }

    private void showEditableTable()
    {
        // A click with no result loaded is refused unless pre-test fields are being edited, and
        // the flag is reset so a later click can try again.
        if(mResult == null && !mIsBeforeTest)
        {
            BaseFrame.showMessageDialog("No Test Selected");
            mIsExpanded = false;
            return;
        }
        JPanel expandedPanel = new JPanel(new MigLayout("fill, ins 0"));
        expandedPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        // Created once and reused, so repeated openings do not stack extra save listeners on the
        // button.
        if(mSaveButton == null)
        {
            mSaveButton = new PBButton("Save");
            mSaveButton.addActionListener(e -> saveTestInfo());
        }

        // Adding the scroll pane here moves it out of this panel, because a Swing component has
        // only one parent; the add after setVisible moves it back.
        expandedPanel.add(mTestInfoScrollPane, "push, grow, wrap");
        expandedPanel.add(mSaveButton, "alignx center, aligny bottom, push, grow, wmax pref");

        mModel.setEditable(true);
        // Before a test the hidden columns stay hidden; after a test all columns are shown while
        // editing.
        if(!mIsBeforeTest) { mColumnModel.showAllColumns(); }
        mDialog = DialogManager.borrowAModalDialog();
        mDialog.setTitle("Edit Test Info");
        mDialog.getContentPane().add(expandedPanel);
        mDialog.pack();
        mDialog.setLocationRelativeTo(getRootPane());
        mDialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                super.windowClosing(e);
                mTestCanceled = true;
                mCallback.onTestCanceled();
            }

            @Override
            public void windowDeactivated(WindowEvent e)
            {
                // After a save, mIsSaving skips the reload. Otherwise, after a test, the table
                // reloads from the result, discarding unsaved edits; before a test it does so only
                // if the test was canceled and a result exists, which also switches the panel to
                // after-test mode.
                if(!mIsSaving && (!mIsBeforeTest || (mIsBeforeTest && mTestCanceled && mResult != null)))
                {
                    mIsBeforeTest = false;
                    mTestInfoFields = mResult.getTestInfoFields();
                    doRefresh();
                }
                mIsSaving = false;
            }
        });
        // The lines after this restore the compact view: the scroll pane goes back into this
        // panel, the model becomes read-only and columns 3 and 2 are hidden again in descending
        // order.
        mDialog.setVisible(true);
        add(mTestInfoScrollPane, "push, grow");
        mIsExpanded = false;
        mModel.setEditable(false);
        mColumnModel.hideColumn(3);
        mColumnModel.hideColumn(2);
        doRefresh();
    }

    public void setTest(AnalysisResult test, boolean beforeTest)
    {
        mIsBeforeTest = beforeTest;
        mResult = test;
        // test must not be null. The current Sample ID is recorded so saveTestInfo can tell
        // whether it changed.
        mTestInfoFields = mResult.getTestInfoFields();
        mOldSampleId = getSampleIdValue();
        doRefresh();
    }

    public void setTestInfoFields(Vector<ITestInfoField> fields, boolean beforeTest)
    {
        mTestInfoFields = fields;
        mIsBeforeTest = beforeTest;
        mOldSampleId = getSampleIdValue();
        doRefresh();
        if(beforeTest)
        {
            // The dialog starts out counted as canceled; only saveTestInfo clears this flag, so
            // closing the window any other way leaves the test canceled.
            mTestCanceled = true;
            mIsExpanded = true;
            showEditableTable();
        }
    }

    private void doRefresh()
    {
        // The table is hidden when the field list is null or empty.
        boolean hasTestNotes = mTestInfoFields != null && !mTestInfoFields.isEmpty();
        mTestInfoScrollPane.setVisible(hasTestNotes);
        if (hasTestNotes)
        {
            mModel.setTestInfoFields( getModifiableTestInfoFields() );
        }
        this.revalidate();
        this.repaint();
    }

    /**
     * Builds a new vector for the model, dropping null entries and
     * SmartSelectorContainerTestInfoField entries so they never appear as table rows.
     */
    private Vector<ITestInfoField> getModifiableTestInfoFields()
    {
        Vector<ITestInfoField> retval = new Vector<ITestInfoField>();
        for (ITestInfoField field : mTestInfoFields)
        {
            if (field != null && !(field instanceof SmartSelectorContainerTestInfoField))
            {
                retval.add( field );
            }
        }
        return retval;
    }

    @Override
    public void onPersistOrAutoChanged(String fieldName, boolean persistChanged)
    {
        // Each call toggles membership: a field reported twice with the same flag is added on the
        // first call and removed on the second.
        if(persistChanged)
        {
            if(mPersistChangedFields.contains(fieldName))
            {
                mPersistChangedFields.remove(fieldName);
            }
            else
            {
                mPersistChangedFields.add(fieldName);
            }
        }
        else
        {
            if(mAutoIncrementChangedFields.contains(fieldName))
            {
                mAutoIncrementChangedFields.remove(fieldName);
            }
            else
            {
                mAutoIncrementChangedFields.add(fieldName);
            }
        }
    }

    public boolean wasTestCanceled()
    {
        return mTestCanceled;
    }

    public Vector<ITestInfoField> getPreTestFields()
    {
        refreshTestInfoFields();
        return mTestInfoFields;
    }

    private void refreshTestInfoFields()
    {
        // Empties mTestInfoFields in place and rebuilds it from the model's rows, placing each
        // row's linked field directly after it; if the model has no fields the vector is left
        // empty.
        mTestInfoFields.clear();

        if(mModel.getTestInfoFields() == null) return;
        for(ITestInfoField field : mModel.getTestInfoFields())
        {
            mTestInfoFields.add(field);
            if(field.getLinkedField() != null)
            {
                mTestInfoFields.add(field.getLinkedField());
            }
        }
    }

    private void saveTestInfo()
    {
        mIsSaving = true;
        // Committing an in-progress cell edit first makes sure the value being typed reaches the
        // model before the fields are read back.
        if(mTable.isEditing())
        {
            mTable.getCellEditor().stopCellEditing();
        }

        if (mIsBeforeTest)
        {
            mTestCanceled = false;
        }
        else
        {
            refreshTestInfoFields();

            String newSampleId = getSampleIdValue();

            mController.updateTestInfoFields( mTestInfoFields );

            mResult.setTestInfoFields( mTestInfoFields );
            mController.saveResult( mResult, false );

            // The comparison ignores case, so changing the Sample ID from abc to ABC saves the
            // result but does not notify the callback.
            if ( !mOldSampleId.equalsIgnoreCase( newSampleId ) && mCallback != null )
            {
                mOldSampleId = newSampleId;
               mCallback.onTestInfoSaved();
            }
        }
        // mIsSaving, set at the top, tells the window listener that this deactivation comes from a
        // save, so it skips reloading the fields and then resets the flag.
        mDialog.dispose();
    }

    public void setCallback(TestInfoInterface callback)
    {
        mCallback = callback;
    }

    private String getSampleIdValue()
    {
        String sampleId = "";
        if (isTestInfoAvailable()) {
            for (ITestInfoField testInfoField : mTestInfoFields) {
                // The first field whose name matches Sample ID, ignoring case, supplies the value;
                // with no such field, or no fields at all, the result is an empty string.
                if (testInfoField.getName().equalsIgnoreCase("Sample ID")) {
                    sampleId = testInfoField.getTestInfoFieldValue();
                    break;
                }
            }
        }
        return sampleId;
    }

    public boolean isTestInfoAvailable()
    {
        return  mTestInfoFields != null;
    }

    public interface TestInfoInterface
    {
        void onTestInfoSaved();
        void onTestCanceled();
    }
}
