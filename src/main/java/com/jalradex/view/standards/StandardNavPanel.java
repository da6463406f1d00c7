/*
 * A horizontal strip of nine toolbar buttons for the standards view that talks to the rest of the
 * application only through a shared Guava EventBus. A button click clears the selected state of
 * all buttons, marks that button selected and posts a StandardPanelEvent carrying its action code
 * with this panel as originator. StandardPanelEvents from other originators are handled on the
 * Swing event thread: code 0 clears the selection and disables the buttons that need a chosen
 * standard, and code 10 enables them. The bus must be injected before any click, because every
 * click handler posts to it.
 */
package com.jalradex.view.standards;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.components.PBButton;
import com.jalradex.events.StandardPanelEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardNavPanel extends JScrollPane
{
    private static final Logger logger = LoggerFactory.getLogger(StandardNavPanel.class);

    /**
     * Serves both as the originator stamped on posted events and as the object registered on the
     * bus, so onStandardPanelEvent can drop the panel's own posts by reference comparison.
     */
    private final Object        mPostOriginator             = this;

    private PBButton            mImport,
            mExport,
            mAdd, mDuplicate,
            mDelete,
            mShowAssays, mShowTableColumns,
            mEditStandard,
            mResetDisplay;
    @Inject
    EventBus                    mGlobalEventBus;

    @Inject
    void setGlobalEventBus( final EventBus eventBus )
    {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register( mPostOriginator );
    }

    public StandardNavPanel()
    {
        // The vertical scrollbar is never shown, and the horizontal one appears only when the
        // single row of buttons is wider than the viewport.
        super(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setViewportView(createNavPanel());
        setBorder(null);
        // Starts with no button selected and the standard-dependent buttons disabled, the same
        // state an incoming code 0 event produces, until a code 10 event arrives.
        doRefresh();
        doOnStandardSelected(false);
    }

    private JPanel createNavPanel()
    {
        JPanel panel = new JPanel(new MigLayout("fill"));

        mImport = new PBButton("<HTML>Import</HML>");
        mImport.addActionListener(mOnImportSelected);
        mImport.setToolTipText("Import Acquisition");

        mExport = new PBButton("<HTML>Export</HTML>");
        mExport.addActionListener(mOnExportSelected);
        mExport.setToolTipText("Export Acquisition");

        mAdd = new PBButton("<HTML>Add</HTML>");
        mAdd.addActionListener(mOnAddSelected);
        mAdd.setToolTipText("Add");

        mDuplicate = new PBButton("<HTML>Duplicate</HTML>");
        mDuplicate.addActionListener(mOnDuplicateSelected);
        mDuplicate.setToolTipText("Duplicate");

        mDelete = new PBButton("<HTML>Delete</HTML>");
        mDelete.addActionListener(mOnDeleteSelected);
        mDelete.setToolTipText("Delete Acquisition");

        mShowAssays = new PBButton("<HTML><CENTER>Selected<BR>Standard(s)<BR>Assays</CENTER></HTML>");
        mShowAssays.addActionListener(mOnShowAssaysSelected);
        mShowAssays.setToolTipText("Show selected standard assay value columns");

        mShowTableColumns = new PBButton("<HTML><CENTER>Table<BR>Columns</CENTER></HTML>");
        mShowTableColumns.addActionListener(mOnShowTableColumnsSelected);
        mShowTableColumns.setToolTipText("Show Table Columns");

        mEditStandard = new PBButton("<HTML><CENTER>Edit</CENTER></HTML>");
        mEditStandard.addActionListener(mOnEditStandardSelected);
        mEditStandard.setToolTipText("Edit");

        mResetDisplay = new PBButton("<HTML><CENTER>Reset<BR>Display</CENTER></HTML>");
        mResetDisplay.addActionListener(mOnResetDisplaySelected);
        mResetDisplay.setToolTipText("Show all columns with assay value");

        // The bare split on the first component puts it and every following component into the
        // same cell, so all nine buttons sit on one row in the order added, and push and grow let
        // each take a share of the spare width.
        panel.add(mAdd, "split, push, grow");
        panel.add(mEditStandard, "push, grow");
        panel.add(mDuplicate, "push, grow");
        panel.add(mDelete, "push, grow");
        panel.add(mImport, "push, grow");
        panel.add(mExport, "push, grow");
        panel.add(mResetDisplay, "push, grow");
        panel.add(mShowAssays, "push, grow");
        panel.add(mShowTableColumns, "push, grow");

        return panel;
    }

    /**
     * Makes the buttons behave like a radio group: every click handler calls this before selecting
     * its own button, so at most one stays selected.
     */
    private void doUnselectAllButton(  )
    {
        mAdd.setSelected( false );
        mDuplicate.setSelected(false);
        mImport.setSelected( false );
        mExport.setSelected(false);
        mDelete.setSelected( false );
        mShowAssays.setSelected(false);
        mShowTableColumns.setSelected(false);
        mEditStandard.setSelected(false);
        mResetDisplay.setSelected(false);
    }

    /**
     * Add posts code 1; the other handlers follow the same pattern with Duplicate 2, Delete 3,
     * Import 4, Export 5, Selected Standard(s) Assays 8, Table Columns 9, Edit 11 and Reset
     * Display 12.
     */
    private final ActionListener mOnAddSelected         = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mAdd.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 1, mPostOriginator ));
        }
    };

    private final ActionListener mOnDuplicateSelected   = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mDuplicate.setSelected(true);
            mGlobalEventBus.post( new StandardPanelEvent( 2, mPostOriginator ));
        }
    };

    private final ActionListener mOnImportSelected = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mImport.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 4, mPostOriginator ));
        }
    };

    private final ActionListener mOnExportSelected = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mExport.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 5, mPostOriginator ));
        }
    };

    private final ActionListener mOnDeleteSelected     = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mDelete.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 3, mPostOriginator ));
        }
    };

    private final ActionListener mOnShowAssaysSelected = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mShowAssays.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 8, mPostOriginator ));
        }
    };

    private final ActionListener mOnShowTableColumnsSelected = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            doUnselectAllButton();
            mShowTableColumns.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 9, mPostOriginator ));
        }
    };

    private final ActionListener mOnEditStandardSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mEditStandard.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 11, mPostOriginator ));
        }
    };

    private final ActionListener mOnResetDisplaySelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mResetDisplay.setSelected( true );
            mGlobalEventBus.post( new StandardPanelEvent( 12, mPostOriginator ));
        }
    };

    /**
     * Enables or disables only the four buttons that act on a chosen standard; Add, Import,
     * Export, Reset Display and Table Columns stay enabled either way.
     */
    private void doOnStandardSelected( boolean val )
    {
        mDuplicate.setEnabled( val );
        mDelete.setEnabled( val );
        mShowAssays.setEnabled( val );
        mEditStandard.setEnabled(val);

    }

    /**
     * Only clears the selected state; both the constructor and the code 0 event go through here.
     */
    private void doRefresh(  )
    {
        doUnselectAllButton();
    }

    @Subscribe
    public void onStandardPanelEvent(final  StandardPanelEvent event)
    {
        // Events with this panel as originator, and events with no originator, are ignored, so the
        // panel does not react to its own button clicks even though it is registered on the same
        // bus it posts to.
        if (event.mOriginator == mPostOriginator || event.mOriginator == null)
        {
            return;
        }
        // Guava's EventBus calls subscribers on the posting thread, which need not be the Swing
        // event thread, so the button state changes are queued onto it.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Any other action code leaves the buttons unchanged.
                switch (event.mAction)
                {
                    case 0:
                        doRefresh();
                        doOnStandardSelected(false);
                        break;

                    case 10:
                        doOnStandardSelected(true);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    public void setLayoutForFactoryMode( boolean factoryMode )
    {
        // Edit button is only shown in factory mode
        mEditStandard.setVisible(factoryMode);
    }
}
