/*
 * Forwards every click to MainActivity.startInstall and ignores the clicked view, so it can be
 * attached to any view.
 */
package com.lanredex.container;

import android.view.View;

/** The install button's click listener. */
public final class InstallButtonListener implements View.OnClickListener {
    private final MainActivity activity;

    public InstallButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startInstall();
    }
}
