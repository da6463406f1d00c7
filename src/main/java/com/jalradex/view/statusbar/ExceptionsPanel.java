/*
 * A panel with a scrollable text area that accumulates stack-trace text and a button that empties
 * it. Callers add entries through appendStackTrace and read the whole accumulated text back with
 * getStackTrace, while the clear button resets that text to empty.
 */
package com.jalradex.view.statusbar;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class ExceptionsPanel extends JPanel
{
    private JDialog mDialog;
    private final JTextArea mStackTrace;
    private JButton mClearBtn;
    EventBus                mGlobalEventBus;

    @Inject
    void setGlobalEventBus( final EventBus eventBus )
    {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register( this );
    }

    public  ExceptionsPanel()
    {
        setLayout(new MigLayout("fill"));
        mStackTrace = new JTextArea();
        mClearBtn = new JButton("Clear All Errors");
        mClearBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                mStackTrace.setText("");
            }
        });

        JScrollPane scPane = new JScrollPane(mStackTrace);
        // Gives the scroll pane a preferred size of 700 by 500 pixels, so the panel asks for
        // enough room to read long traces when a container is packed around it.
        scPane.setPreferredSize(new Dimension(700, 500));
        add(scPane, "push, grow, wrap");
        add(mClearBtn);
    }

    public void setDialog( JDialog dialog )
    {
        mDialog = dialog;
    }

    public void appendStackTrace( StringBuilder stackTrace )
    {
        // Appends after whatever is already there, with a newline separating entries, so repeated
        // errors pile up until cleared.
        mStackTrace.append(stackTrace.toString());
        mStackTrace.append("\n");
    }


    public String getStackTrace()
    {
        return mStackTrace.getText();
    }
}
