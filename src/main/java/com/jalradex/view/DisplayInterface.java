/*
 * Declares two callbacks without arguments or results, onDisplay and onHide, for implementing
 * classes.
 */
package com.jalradex.view;

public interface DisplayInterface
{
   void onDisplay();
   void onHide();
}
