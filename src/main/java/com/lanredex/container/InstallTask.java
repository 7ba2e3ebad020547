/*
 * Runs the install steps in a fixed order on whatever thread calls run. External data and OBB
 * files are copied from assets into Android/data and Android/obb under the target package on
 * external storage, each only when MainActivity reports its json_info list. The APK comes last.
 * The same onProgress callback is passed to every step.
 */
package com.lanredex.container;

import android.os.Environment;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import leagueofmonkeys.torquedrift.m1.R;

/**
 * The install, off the UI thread: the bundled external data, then the OBB files, each into the
 * target app's folder in external storage, then the APK to the system installer.
 */
public final class InstallTask implements Runnable {
    private final MainActivity activity;
    private final Function1<? super Integer, Unit> onProgress;

    public InstallTask(MainActivity activity, Function1<? super Integer, Unit> onProgress) {
        this.activity = activity;
        this.onProgress = onProgress;
    }

    @Override
    public void run() {
        // Destination folders are named after the target app's package, not this app's.
        String targetAppPackageName = activity.getString(R.string.target_app_package_name);
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        if (activity.hasExternalDataInfo()) {
            activity.extractAssetFiles("external_data", "json_info/external_data.json",
                    new File(android, "data/" + targetAppPackageName), onProgress);
        }
        if (activity.hasObbInfo()) {
            activity.extractAssetFiles("obb", "json_info/obb.json",
                    new File(android, "obb/" + targetAppPackageName), onProgress);
        }
        // Runs even when neither asset set is present; it is last, so the installer starts only
        // after the data and OBB copies return.
        activity.extractApk(onProgress);
    }
}
