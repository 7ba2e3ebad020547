/*
 * One class serves both storage dialogs; the branch is fixed by the which value given at
 * construction, not by anything in the clicked dialog.
 */
package com.lanredex.container;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The positive button of the two storage permission dialogs: 0 asks for the permission again,
 * 1 opens this app's settings page.
 */
public final class PermissionDialogListener implements Function1<DialogInterface, Unit> {
    private final int which;
    private final MainActivity activity;

    public PermissionDialogListener(int which, MainActivity activity) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public Unit invoke(DialogInterface dialog) {
        // Any value other than 0, not only 1, takes the settings branch.
        if (which == 0) {
            activity.requestStoragePermission();
        } else {
            // Started without a result, so nothing reacts when the user returns; the permission
            // can only be turned on by the user on that screen.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        return Unit.INSTANCE;
    }
}
