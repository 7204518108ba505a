/*
 * Keeps one AdViewModel inside a ViewModel, so its loaded ad and LiveData outlive configuration
 * changes.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import androidx.lifecycle.ViewModel;

import ads.AdViewModel;

public class RewardsViewModel extends ViewModel {

    private final AdViewModel adViewModel = new AdViewModel();

    public AdViewModel getAdViewModel() {
        return adViewModel;
    }
}
