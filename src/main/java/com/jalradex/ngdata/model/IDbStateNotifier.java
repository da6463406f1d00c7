/*
 * Adds and removes listeners for database state changes; the listener type is nested in
 * IResultProvider.
 */
package com.jalradex.ngdata.model;

public interface IDbStateNotifier
{
    void addListener(IResultProvider.OnDbStateChangedListener listener);

    void removeListener(IResultProvider.OnDbStateChangedListener listener);
}
