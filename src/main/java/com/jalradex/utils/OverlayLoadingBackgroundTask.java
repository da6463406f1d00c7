package com.jalradex.utils;

import com.jalradex.view.ModalOverlayLoadingPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.Timer;

/**
 * Shows a modal loading overlay only when the task runs longer than the delay, so short tasks
 * never display it.
 */
public abstract class OverlayLoadingBackgroundTask extends BackgroundTask implements ActionListener{
    private int mDelay = 150;
    private Timer mTimer;
    private boolean mFinished = false;
    
    public ModalOverlayLoadingPane mLoadingPane;
    public JLayeredPane mParentPanel;
    
    public OverlayLoadingBackgroundTask(){
        this(null);
    }
    
    public OverlayLoadingBackgroundTask(JLayeredPane _parent){
        this(_parent, null, null);
    }
    
    public OverlayLoadingBackgroundTask(JLayeredPane _parent, JButton _cancelBtn,
            Color _labelColor){
        this(_parent, _cancelBtn, _labelColor, 1.0f, -1);
    }
    
    public OverlayLoadingBackgroundTask(JLayeredPane _parent, JButton _cancelBtn,
            Color _labelColor, float size){
        this(_parent, _cancelBtn, _labelColor, size, -1);
    }
    
    /**
     * Full Constructor for this loading task.  
     * @param _parent - This is the pane the loading elements will be inserted into
     * @param _cancelBtn - Button passed to the loading pane
     * @param _labelColor - Color passed to the loading pane
     * @param size - Size passed to the loading pane
     * @param _delay - Delay (in ms) before the loading pane is displayed; -1 keeps the default
     */
    public OverlayLoadingBackgroundTask(JLayeredPane _parent, JButton _cancelBtn, Color _labelColor,
            float size, int _delay){
        mParentPanel = _parent;
        mLoadingPane = new ModalOverlayLoadingPane(_cancelBtn, _labelColor, size);
        // Any negative delay keeps the 150 ms default; zero shows the overlay on the first timer
        // tick.
        if(_delay > -1){
            mDelay = _delay;                
        }
    }

    @Override
    public void onBefore() {
        // One-shot Swing timer, so actionPerformed runs once on the event dispatch thread after
        // mDelay ms.
        mTimer = new Timer(mDelay, this);
        mTimer.setRepeats(false);
        mTimer.start();
    }

    @Override
    public void onAfter() {
        // Set before hiding, so a timer that fires afterwards sees the flag and leaves the pane
        // hidden.
        mFinished = true;
        mLoadingPane.displayOff();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a parent pane the overlay is never shown.
        if(!mFinished && mParentPanel != null){
            mLoadingPane.displayOn(mParentPanel);
        }
    }
    
    @Override
    public synchronized void cancel() {
        super.cancel();
        // The overlay is hidden on cancel even if onAfter has not run.
        mLoadingPane.displayOff();
    }
    
    public void setMessage(String message){
        mLoadingPane.mLabel.setText(message);
    }
}
