/*
 * Installs or updates one target app from an APK bundled in the assets, and shows what that needs:
 * whether the app is installed, storage permission, and free space. refreshState reads the
 * installed version and the device state into mode, the checkboxes and the labels; it runs from
 * onCreate, onResume and after a permission answer. startInstall checks storage permission, then
 * the free-space checkbox, then the unknown-sources permission, and only then hands the work to
 * InstallTask on a background thread. extractApk copies install.apk, or install_mod.apk when the
 * static selectedMod is set, into a temp folder and opens the system installer for result 2.
 * onActivityResult then deletes that folder and launches the installed app.
 */
package com.lanredex.container;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import leagueofmonkeys.torquedrift.m1.R;

public final class MainActivity extends Activity {
    /**
     * Equals the mode value 0, which refreshState sets for a fresh install or an up-to-date app.
     */
    public static final int defaultMode = 0;
    /**
     * Assigned once in onCreate, and every other method reads widgets through it, so none of them
     * may run before onCreate has finished.
     */
    public ActivityMainBinding views;
    /**
     * Chooses which APK asset extractApk copies. It is carried across the process restart in
     * onActivityResult as the "selected_mod" extra and read back in onCreate.
     */
    public static boolean selectedMod = false;
    /**
     * Static, but the constructor clears it, so it limits the mod dialog to one showing per
     * activity instance.
     */
    public static boolean modDialogShown = false;

    // We might have to defer install start until we get a new required permission
    public int pendingInstall;
    /**
     * 0 means install and 1 means update; refreshState sets it, and startInstall throws on any
     * other value.
     */
    public int mode;

    /**
     * Static fields outlive an activity instance within one process. A new instance therefore
     * starts with no mod chosen and no dialog shown, until onCreate restores selectedMod from the
     * intent.
     */
    public MainActivity() {
        selectedMod = false;
        modDialogShown = false;
    }

    /**
     * Matches by substring, not by equality: with s "install_mod.apk", the name
     * "install_mod.apk.bak" also returns true. An empty array returns false.
     */
    public static boolean ExistsInArray(String[] names, String s) {
        // Checks whether any of the names contains s
        for (String value : names) {
            if (value.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the mod APK only when the root asset listing holds a name containing
     * "install_mod.apk". Cancelling leaves selectedMod false, so extractApk falls back to
     * install.apk. If listing the assets fails, the trace is printed and no dialog is shown.
     */
    private void showModDialog() {
        if (!modDialogShown) {
            modDialogShown = true;
            AssetManager assetManager = getAssets();
            try {
                // list("") lists the top-level asset directory.
                if (ExistsInArray(assetManager.list(""), "install_mod.apk")) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.mod_dialog_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.mod_dialog_confirm, (dialog, which) -> {
                                dialog.dismiss();
                                // This switches extractApk to the "install_mod.apk" asset.
                                selectedMod = true;
                            })
                            .setNegativeButton(R.string.mod_dialog_cancel, (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a callback on the first touch of a gesture, whatever the view's own behaviour would be.
     */
    public static final class TouchListener implements View.OnTouchListener {
        public final Function0<Unit> onTouchDown;

        public TouchListener(Function0<Unit> onTouchDown) {
            this.onTouchDown = onTouchDown;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the down event, so the view's own touch handling does not
            // receive it. Every other action returns false and is passed on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchDown.invoke();
                return true;
            }
            return false;
        }
    }

    /**
     * Parsed as (no external-data info and no OBB info) or (write permission granted). Without
     * either info asset nothing is written outside the app, so the permission counts as satisfied.
     */
    public final boolean hasStoragePermission() {
        return !hasExternalDataInfo() && !hasObbInfo() || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public final void startInstall() {
        // Set first, so that if the permission request below is granted later,
        // onRequestPermissionsResult calls this method again.
        pendingInstall = 1;
        String title;
        switch (mode) {
            case 0:
                title = getString(R.string.install_app);
                break;
            case 1:
                title = getString(R.string.update_app);
                break;
            default:
                throw new IllegalArgumentException(Intrinsics.stringPlus("Unknown mode: ", mode));
        }
        // A one-argument callback that receives an integer percentage and posts the update, with
        // this install or update title, to the UI thread.
        final class ProgressUpdater extends Lambda implements Function1 {
            ProgressUpdater() {
                super(1);
            }

            @Override
            public Object invoke(Object progress) {
                int intValue = ((Number) progress).intValue();
                runOnUiThread(new ProgressRunnable(MainActivity.this, title, intValue));
                return Unit.INSTANCE;
            }
        }
        ProgressUpdater progressCallback = new ProgressUpdater();

        // The permission answer arrives in onRequestPermissionsResult, which re-enters this method
        // because pendingInstall is 1.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            MaterialDialog dialog;
            // The checkbox holds refreshState's last result for targetAppSize <= availableSpace,
            // so a space shortage blocks the install here.
            if (!views.remainingCapacityCheckbox.isChecked()) {
                dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.need_space_on_device_title, null);
                dialog.message(R.string.need_space_on_device_message, null, null);
                dialog.positiveButton(R.string.need_space_on_device_positive_button, null, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.manage_package_installation_title, null);
                dialog.message(R.string.manage_package_installation_message, null, null);
                dialog.negativeButton(R.string.manage_package_installation_negative_button, null, null);
                dialog.positiveButton(R.string.manage_package_installation_positive_button, null, new ManageInstallSettingsListener(this));
            } else {
                // Disabling the button keeps a second tap from starting another extraction while
                // this one runs.
                views.installAppLayout.setEnabled(false);
                // shutdown lets the one queued task finish and then lets the thread end. The
                // return skips the dialog code below.
                ExecutorService installExecutor = Executors.newSingleThreadExecutor();
                installExecutor.execute(new InstallTask(this, progressCallback));
                installExecutor.shutdown();
                return;
            }
            // Both dialog branches end here. Making the dialog non-cancelable forces the user to
            // press a button.
            dialog.cancelable(false);
            dialog.show();
        }
    }

    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 is the only code that onRequestPermissionsResult acts on. Below API
            // 23 the permission is granted at install time, so the method only logs.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }

    public final void refreshState() {
        String targetAppPackageName = getString(R.string.target_app_package_name);
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(targetAppPackageName, 0);
            String targetAppVersionCodeString = getString(R.string.target_app_version_code);
            // Both the target version code and the target size are string resources, parsed as
            // numbers. A non-numeric value throws NumberFormatException.
            int targetAppVersionCode = Integer.parseInt(targetAppVersionCodeString);
            // For example, with a target of 12, an installed 12 or 13 gives mode 0 and the install
            // label, while an installed 11 gives mode 1 and the update label.
            if (targetAppVersionCode <= packageInfo.versionCode) {
                // The installed version is up to date
                mode = 0;
                views.installAppText.setText(getString(R.string.install_app));
            } else {
                // Update required
                mode = 1;
                views.installAppText.setText(getString(R.string.update_app));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Install required
            mode = 0;
            views.installAppText.setText(getString(R.string.install_app));
        }

        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }

        // target_size is in bytes and is shown in binary megabytes: 52428800 / (1024*1024) = 50.0.
        // Free space below uses decimal units.
        long targetAppSize = Long.parseLong(getString(R.string.target_size));

        File externalFilesDir = getExternalFilesDir(null);
        // Without external storage the directory is null and free space counts as 0, so the space
        // checkbox ends up unchecked for any positive target size.
        long availableSpace = externalFilesDir == null ? 0 : externalFilesDir.getUsableSpace();
        views.targetAppAdditionalInfo.setText(getString(R.string.target_app_additional_info,
                getString(R.string.target_app_version_name), (double) targetAppSize/(1024*1024)));

        // Free space in decimal units with one fraction digit
        String sign = availableSpace < 0L ? "-" : "";
        // Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to Long.MAX_VALUE
        // before the unit thresholds are compared.
        long absoluteSpace = availableSpace == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(availableSpace);
        String capacityText;
        // Under 1000 bytes, the raw value is printed with its own sign.
        if (absoluteSpace < 1000L) {
            capacityText = availableSpace + " B";
        } else if (absoluteSpace < 999950L) {
            capacityText = String.format("%s%.1f kB", sign, absoluteSpace / 1000.0);
        } else {
            String[] units = {"MB", "GB", "TB", "PB"};
            // value starts in kB, and dividing it by 1000.0 gives the shown unit. For
            // 2,500,000,000 bytes, value is 2,500,000, which is at least 999950, so it becomes
            // 2500 with unit GB and shows "2.5 GB". Integer division drops the remainder at each
            // step.
            long value = absoluteSpace / 1000L;
            int unit = 0;
            while (unit < units.length - 1 && value >= 999950L) {
                value /= 1000L;
                unit++;
            }
            // Past PB, value is in TB, so dividing by 1E06 gives EB.
            if (value < 999950L) {
                capacityText = String.format("%s%.1f %s", sign, value / 1000.0, units[unit]);
            } else {
                capacityText = String.format("%s%.1f EB", sign, value / 1E06);
            }
        }
        views.remainingCapacity.setText(capacityText);
        // startInstall reads this checkbox to decide whether the device has room.
        views.remainingCapacityCheckbox.setChecked(targetAppSize <= availableSpace);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For request 3 with RESULT_OK, API 31 and later restart into a fresh task with extras
        // that make onCreate resume the install with the same mod choice. Earlier versions call
        // startInstall at once.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent relaunchIntent = new Intent(getApplicationContext(), MainActivity.class);
                    relaunchIntent.putExtra("install_app", true);
                    relaunchIntent.putExtra("selected_mod", selectedMod);
                    relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getApplicationContext().startActivity(relaunchIntent);
                    // Ending the process makes the relaunched task start in a new process. The
                    // throw runs only if exit returns.
                    System.exit(0);
                    throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
                } else {
                    startInstall();
                }
            }
        } else {
            // Request 2 is the installer launched by extractApk. The extracted APK is deleted
            // whatever the result was.
            if (requestCode == 2) {
                File file = getTempFolder();
                if (file.exists()) {
                    // Delete the extracted files, deepest entries first
                    Iterator<File> iterator = new FileTreeWalk(file, FileWalkDirection.BOTTOM_UP).iterator();
                    boolean deleted = true;
                    while (iterator.hasNext()) {
                        File child = iterator.next();
                        deleted = (child.delete() || !child.exists()) && deleted;
                    }
                }

                // Only a successful install launches the target app, if it has a launcher entry,
                // and closes this screen. A failed or cancelled install leaves the screen open.
                if (resultCode == RESULT_OK) {
                    PackageManager pm = getPackageManager();
                    String targetAppPackageName = getString(R.string.target_app_package_name);
                    Intent launchIntent = pm.getLaunchIntentForPackage(targetAppPackageName);
                    if (launchIntent != null) {
                        try {
                            startActivity(launchIntent);
                        } catch (ActivityNotFoundException ignored) {

                        }
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Fails early, naming the resource of the missing view, instead of letting a null reach the
     * binding.
     */
    private static <T extends View> T requireView(View root, int id) {
        T found = root.findViewById(id);
        if (found == null) {
            String resourceName = root.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return found;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Views inflation
        View view = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        CircleImageView appIconView = requireView(view, R.id.app_icon);
        View divider = requireView(view, R.id.divider);
        WebView helpTextWeb = requireView(view, R.id.help_text_web);
        LinearLayout installAppLayout = requireView(view, R.id.install_app_layout);
        TextView installAppText = requireView(view, R.id.install_app_text);
        Guideline middleGuideline = requireView(view, R.id.middle_guideline);
        TextView remainingCapacity = requireView(view, R.id.remaining_capacity);
        CheckBox remainingCapacityCheckbox = requireView(view, R.id.remaining_capacity_checkbox);
        // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
        ConstraintLayout root = (ConstraintLayout) view;
        CheckBox sdCardPermissionsCheckbox = requireView(view, R.id.sd_card_permissions_checkbox);
        TextView sdPermissionsStatus = requireView(view, R.id.sd_permissions_status);
        TextView targetAppAdditionalInfo = requireView(view, R.id.target_app_additional_info);
        TextView targetAppName = requireView(view, R.id.target_app_name);
        View topBar = requireView(view, R.id.top_bar);
        View topBarBottom = requireView(view, R.id.top_bar_bottom);
        Guideline topBarGuideline = requireView(view, R.id.top_bar_guideline);
        ImageView websiteImageView = requireView(view, R.id.website_image);
        ActivityMainBinding binding = new ActivityMainBinding(root, appIconView, divider, helpTextWeb,
                installAppLayout, installAppText, middleGuideline, remainingCapacity, remainingCapacityCheckbox,
                root, sdCardPermissionsCheckbox, sdPermissionsStatus, targetAppAdditionalInfo, targetAppName,
                topBar, topBarBottom, topBarGuideline, websiteImageView);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(layoutInflater)");
        views = binding;
        setContentView(root);

        // From API 26 this adds the light navigation bar flag and keeps the other flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        views.targetAppName.setText(getString(R.string.target_app_name));

        views.installAppLayout.setOnClickListener(new InstallButtonListener(this));
        views.websiteImage.setOnClickListener(new WebsiteClickListener(this));

        CircleImageView appIcon = views.appIcon;
        Intrinsics.checkNotNullExpressionValue(appIcon, "views.appIcon");
        // try-with-resources closes the asset. A missing icon leaves the layout's default image,
        // and any other I/O error is rethrown unchecked.
        try (InputStream appIconStream = getAssets().open("app_icon.png")) {
            appIcon.setImageDrawable(Drawable.createFromStream(appIconStream, null));
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        ImageView websiteImage = views.websiteImage;
        Intrinsics.checkNotNullExpressionValue(websiteImage, "views.websiteImage");
        // Handled the same way as the app icon: a missing asset is ignored and any other I/O error
        // is rethrown.
        try (InputStream websiteIconStream = getAssets().open("website_icon.png")) {
            websiteImage.setImageDrawable(Drawable.createFromStream(websiteIconStream, null));
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        // Touching the storage permission checkbox asks for the permission
        final class PermissionRequester extends Lambda implements Function0 {
            PermissionRequester() {
                super(0);
            }

            @Override
            public Object invoke() {
                if (!hasStoragePermission()) {
                    requestStoragePermission();
                }
                return Unit.INSTANCE;
            }
        }
        views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchListener(new PermissionRequester()));

        // The help text resource is HTML and is rendered in the WebView.
        views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

        // Display app state (install / update, permission, free space)
        refreshState();

        Intent intent = getIntent();
        // When the extra is absent this is false, so the mod choice survives only the relaunch
        // made in onActivityResult.
        selectedMod = intent.getBooleanExtra("selected_mod", false);
        // On that relaunch, the click runs the install button's listener straight away, and the
        // mod dialog is skipped because the choice was already made.
        if (intent.getBooleanExtra("install_app", false)) {
            views.installAppLayout.performClick();
        } else {
            // Offer the mod installer when one is bundled
            showModDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, from requestStoragePermission, is handled here.
        if (requestCode != 1) {
            return;
        }

        // Update the view, irrespective of whether we have permission or not
        refreshState();

        if (!hasStoragePermission()) {
            // True when the user has denied the permission but can still be asked. The else branch
            // covers a permanent denial, and below API 23 it is always taken.
            boolean shouldShowRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE") : false;
            if (shouldShowRationale) {
                MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.permission_disabled_title, null);
                dialog.message(R.string.permission_not_granted_message, null, null);
                dialog.negativeButton(R.string.permission_disabled_negative_button, null, null);
                dialog.positiveButton(R.string.permission_disabled_positive_button, null, new PermissionDialogListener(0, this));
                dialog.show();
            } else {
                MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.permission_disabled_title, null);
                dialog.message(R.string.permission_disabled_message, null, null);
                dialog.negativeButton(R.string.permission_disabled_negative_button, null, null);
                dialog.positiveButton(R.string.permission_disabled_positive_button, null, new PermissionDialogListener(1, this));
                dialog.show();
                // Only the permanent-denial branch clears pendingInstall. After the rationale
                // branch it stays 1, so a later grant from requestStoragePermission still resumes
                // the install.
                pendingInstall = 0;
            }

            return;
        }

        // We got permission. If we have deferred installing, start the install
        if (pendingInstall == 1) {
            startInstall();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user may come back from settings or the installer with a new permission, app version
        // or amount of free space, so the shown state is recomputed.
        refreshState();
    }

    public final File getTempFolder() {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            file = new File(getCacheDir(), "target_app");
        } else {
            File externalCacheDir = getExternalCacheDir();
            Intrinsics.checkNotNull(externalCacheDir);
            file = new File(externalCacheDir, ".temp");
        }
        return file;
    }

    public final void extractApk(Function1<? super Integer, Unit> onProgress) {
        try {
            File tempFolder = getTempFolder();
            // The result of mkdirs is ignored. createTempFile throws an IOException if the folder
            // still does not exist.
            tempFolder.mkdirs();
            // The temp name is unique, so repeated installs do not overwrite a file the installer
            // may still be reading.
            File apkFile = File.createTempFile("app", ".apk", tempFolder);
            Intrinsics.checkNotNullExpressionValue(apkFile, "createTempFile(\"app\", \".apk\", tempFolder)");
            AssetManager assets = getAssets();
            String apkAssetName;
            if (!selectedMod) {
                apkAssetName = "install.apk";
            } else {
                apkAssetName = "install_mod.apk";
            }

            long assetSize;
            // The descriptor is used only to get the total size for the progress bar, and it is
            // closed on both paths. openFd succeeds only for assets stored uncompressed in the
            // package.
            AssetFileDescriptor openFd = assets.openFd(apkAssetName);
            try {
                assetSize = openFd.getLength();
            } catch (Throwable th) {
                CloseableKt.closeFinally(openFd, th);
                throw th;
            }
            CloseableKt.closeFinally(openFd, null);
            InputStream targetAppApkAssetStream = getAssets().open(apkAssetName);
            Throwable inputError = null;
            try {
                OutputStream output = new FileOutputStream(apkFile);
                Throwable outputError = null;
                try {
                    Intrinsics.checkNotNullExpressionValue(targetAppApkAssetStream, "input");
                    byte[] buffer = new byte[8*1024];
                    long read = 0L;
                    int count = targetAppApkAssetStream.read(buffer, 0, buffer.length);
                    int lastProgress = 0;
                    // read returns -1 at end of stream, which ends the loop.
                    while (count > 0) {
                        read += count;
                        output.write(buffer, 0, count);
                        // The multiplication is done in long. For example, 8192 bytes read of
                        // 81920 gives 10. The callback fires only when this whole percentage
                        // changes, so it runs at most about 100 times.
                        int progress = (int)(100 * read / assetSize);
                        if (progress != lastProgress) {
                            onProgress.invoke(progress);
                            lastProgress = progress;
                        }
                        count = targetAppApkAssetStream.read(buffer, 0, buffer.length);
                    }
                } catch (Throwable e) {
                    outputError = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(output, outputError);
                }
            } catch (Throwable e) {
                inputError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(targetAppApkAssetStream, inputError);
            }
            // EXTRA_RETURN_RESULT makes the installer report back to onActivityResult with request
            // code 2. FLAG_GRANT_READ_URI_PERMISSION lets the installer read the URI.
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider". getUriForFile throws
                // IllegalArgumentException if no declared provider covers the temp folder.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                Intrinsics.checkNotNullExpressionValue(uri, "{\n            FileProv…rovider\", file)\n        }");
            } else {
                uri = Uri.fromFile(apkFile);
                Intrinsics.checkNotNullExpressionValue(uri, "{\n            Uri.fromFile(file)\n        }");
            }
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The result arrives in onActivityResult as request 2, which cleans up the temp
            // folder.
            startActivityForResult(intent, 2);
        } catch (Throwable undeclared) {
            // Rethrown unchecked, so I/O failures leave this method without a throws clause.
            throw sneakyThrow(undeclared);
        }
    }

    public final boolean hasExternalDataInfo() {
        try {
            // The name must match exactly, unlike in ExistsInArray. A null listing counts as
            // empty.
            String[] names = getAssets().list("json_info");
            return ArraysKt.contains(names == null ? new String[0] : names, "external_data.json");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final boolean hasObbInfo() {
        try {
            String[] names = getAssets().list("json_info");
            // Same check as hasExternalDataInfo, for the file "obb.json".
            return ArraysKt.contains(names == null ? new String[0] : names, "obb.json");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The info asset is a JSON array of objects with "name" and "size". Each name is a path
     * relative to assetFolder in assets and to externalDataDstDir on disk.
     */
    public final void extractAssetFiles(String assetFolder, String infoAssetsFile, File externalDataDstDir, Function1<? super Integer, Unit> onProgress) {
        try {
            List<AssetEntry> assetsFilesList;
            // The whole list is parsed and the stream closed before any file is copied, because
            // the total size is needed first for progress.
            InputStream input = getAssets().open(infoAssetsFile);
            Intrinsics.checkNotNullExpressionValue(input, "assets.open(infoAssetsFile)");
            Throwable inputError = null;
            try {
                Intrinsics.checkNotNullParameter(input, "input");
                assetsFilesList = new ArrayList<>();
                JsonReader json = new JsonReader(new InputStreamReader(input, Charsets.UTF_8));
                json.beginArray();
                while (json.hasNext()) {
                    // An object without "size" keeps 0 and copies no bytes, but its output file is
                    // still created empty.
                    String assetName = "";
                    long size = 0L;
                    json.beginObject();
                    while (json.hasNext()){
                        String name = json.nextName();
                        if(Intrinsics.areEqual(name,"name")){
                            assetName = json.nextString();
                            Intrinsics.checkNotNullExpressionValue(assetName, "json.nextString()");
                        }else if(Intrinsics.areEqual(name,"size")){
                            size = json.nextLong();
                        }
                    }
                    assetsFilesList.add(new AssetEntry(assetName, size));
                    json.endObject();
                }
                json.endArray();
            } catch (Throwable e) {
                inputError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(input, inputError);
            }
            Intrinsics.checkNotNullParameter(assetsFilesList, "$this$asSequence");
            Iterator<AssetEntry> it = assetsFilesList.iterator();
            // This total of the declared sizes is the denominator for every progress value.
            long totalFilesSize = 0L;
            while(it.hasNext()){
                totalFilesSize = totalFilesSize + it.next().size;
            }

            // Starting at -1 guarantees that the initial 0% is reported.
            long oldProgress = -1;
            long extractedSize = 0;
            long startProgress = (100*extractedSize)/totalFilesSize;
            if (startProgress > oldProgress) {
                onProgress.invoke((int) startProgress);
                oldProgress = startProgress;
            }
            InputStream assetStream = null;
            byte[] buffer = new byte[8192];
            try {
                for (AssetEntry assetEntry : assetsFilesList) {
                    String entryName = assetEntry.name;
                    // Each name is resolved under the destination directory, and any missing
                    // parent directories are created.
                    File outFile = new File(externalDataDstDir,entryName);
                    File parentFile = outFile.getParentFile();
                    if(parentFile != null){
                        parentFile.mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(outFile);
                    Throwable outError = null;
                    try {
                        // Copies exactly the declared number of bytes, in chunks of at most 8192.
                        // For example, a size of 20000 is copied as 8192, 8192 and 3616.
                        long sizeRemaining = assetEntry.size;
                        while(true){
                            if(sizeRemaining <= 0){
                                break;
                            }
                            int bytesToRead = 8192;
                            if (bytesToRead > sizeRemaining) {
                                bytesToRead = (int) sizeRemaining;
                            }
                            int bytesLeft = bytesToRead;
                            // The else branch throws if a chunk would not fit the buffer.
                            boolean fitsBuffer = bytesLeft <= 8192;
                            int offset = 0;
                            if (fitsBuffer) {
                                while (bytesLeft > 0) {
                                    // The asset stream is opened lazily, from assetFolder + "/" +
                                    // name.
                                    if (assetStream == null) {
                                        if (assetStream != null) {
                                            assetStream.close();
                                        }
                                        assetStream = getAssets().open(assetFolder+"/"+entryName);
                                    }
                                    Intrinsics.checkNotNull(assetStream);
                                    // Fills the chunk from offset until bytesLeft reaches zero.
                                    int read = assetStream.read(buffer, offset, bytesLeft);
                                    // A short read reopens the current asset
                                    if (read < bytesLeft) {
                                        assetStream.close();
                                        assetStream = getAssets().open(assetFolder+"/"+entryName);
                                    }
                                    // A -1 at end of stream adds nothing to the counts.
                                    if (read > 0) {
                                        offset += read;
                                        bytesLeft -= read;
                                    }
                                }
                                out.write(buffer, 0, bytesToRead);
                                extractedSize = extractedSize + bytesToRead;
                                // Progress is the share of all files copied so far. With a total
                                // of 40000, 8192 bytes gives 20, and only a larger value is
                                // reported.
                                long newProgress = (100*extractedSize)/totalFilesSize;
                                if(newProgress>oldProgress){
                                    onProgress.invoke((int) newProgress);
                                    oldProgress=newProgress;
                                }
                                sizeRemaining -= bytesToRead;
                            } else {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                    } catch (Throwable e) {
                        outError = e;
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(out, outError);
                    }
                }
            } catch (Throwable e) {
                // Closes the open asset stream, then rethrows so the outer catch rethrows
                // unchecked.
                if (assetStream != null) {
                    assetStream.close();
                }
                throw e;
            }
            if (assetStream != null) {
                assetStream.close();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as it is. Declaring a
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
