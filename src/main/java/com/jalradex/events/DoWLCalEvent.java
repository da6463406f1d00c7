/*
 * Empty event class with no fields; only its type carries meaning.
 */
package com.jalradex.events;

public class DoWLCalEvent
{
    public DoWLCalEvent()
    {

    }
}
