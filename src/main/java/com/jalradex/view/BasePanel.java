/*
 * Abstract JPanel base that gets the global EventBus by Guice method injection and registers
 * itself on it at that moment. It exposes the bus through the controller interface, and its
 * onDataProvided is a no-op that subclasses may override.
 */
package com.jalradex.view;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.interfaces.BaseControllerInterface;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class BasePanel extends JPanel implements BaseControllerInterface.ControllerInterface
{

    protected EventBus mGlobalEventBus;

    /**
     * Guice calls this after construction, so the bus is still null inside constructors.
     */
    @Inject
    void setGlobalEventBus(EventBus globalEventBus)
    {
        mGlobalEventBus = globalEventBus;
        mGlobalEventBus.register(this);

    }


    public abstract void setController(BaseControllerInterface controller);


    public BasePanel()
    {
        super();

    }

    public BasePanel(LayoutManager layout)
    {
        super(layout);
    }

    @Override
    public EventBus getGlobalEventBus()
    {
        return mGlobalEventBus;
    }


    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object model)
    {

    }
}
