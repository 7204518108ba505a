/*
 * Holds whether Main's exit sheet is showing; as a ViewModel, it keeps that across configuration
 * changes.
 */
package com.privolor.keyboard.theme.supercolor;

import androidx.lifecycle.ViewModel;

public class MainViewModel extends ViewModel {

    private boolean exitPopupShowing;

    public boolean isExitPopupShowing() {
        return exitPopupShowing;
    }

    public void setExitPopupShowing(boolean showing) {
        exitPopupShowing = showing;
    }
}
