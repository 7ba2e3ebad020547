/*
 * Opens the system screen where the user lets this app install packages, addressed to this app
 * through a package: URI. MainActivity receives the return under the request code; the dialog
 * argument is unused.
 */
package com.lanredex.container;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The manage_package_installation dialog's positive button: opens the unknown-sources setting
 * of this app for result with request code 3.
 */
public final class ManageInstallSettingsListener implements Function1<DialogInterface, Unit> {
    private final MainActivity activity;

    public ManageInstallSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(DialogInterface dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        // Unit.INSTANCE is the Kotlin no-value result that a Function1 callback must return.
        return Unit.INSTANCE;
    }
}
