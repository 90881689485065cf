/*
 * Two callbacks for reacting to a dialog's positive and negative buttons.
 */
package com.gallara.rxlocal;

public interface FragmentAlertDialog {
    public void doPositiveClick();
    public void doNegativeClick();
}
