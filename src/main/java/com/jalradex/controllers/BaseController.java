package com.jalradex.controllers;

import com.jalradex.interfaces.BaseControllerInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseController {
    /**
     * Named after the runtime subclass's simple name.
     */
    protected Logger LOGGER = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Null until setControllerInterface is called.
     */
    BaseControllerInterface.ControllerInterface mControllerInterface;

    /**
     * Set the view interface which is used to communicate with the View classes
     *
     * @param controllerInterface
     */
    public void setControllerInterface(final BaseControllerInterface.ControllerInterface controllerInterface) {
        mControllerInterface = controllerInterface;
    }
}
