/*
 * Drives MainActivity under Robolectric through its screen content, the install button label, the
 * background install, the installer result, and the storage, free-space and unknown-sources
 * branches. setUp grants storage and install rights so that a plain launch reaches the installer;
 * individual tests withdraw one right to reach a dialog. Most tests first answer the mod dialog
 * shown at launch, click installAppLayout, then poll with awaitInstaller. Extraction runs on a
 * real thread, and the work it posts to the main thread runs only when the test idles the main
 * looper. Bundled assets are read back through the AssetManager to compare bytes.
 */
package com.lanredex.container;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import leagueofmonkeys.torquedrift.m1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package of the bundled target app, as the data and OBB folder paths and the OBB name below
     * show.
     */
    private static final String TARGET = "com.example.sampleapp";
    /**
     * Single-permission array used both for the simulated answer and for the assertion on what was
     * requested.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Defaults that let a plain launch go straight to the installer; tests that need a
        // permission or unknown-sources dialog undo them after setUp.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // FileProvider caches the first test's cache folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it outlives the per-test application; without clearing
        // it, FileProvider would map files against a folder from an earlier test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * setup() runs the full start lifecycle, so onCreate and onResume are done and any launch
     * dialog is already showing on return.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Expects the mod offer dialog to be showing, or the next line throws a NullPointerException;
     * the negative button keeps the plain APK, so install.apk reaches the installer.
     */
    private static MainActivity launchAndCancelMod() {
        MainActivity activity = launch(new Intent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return activity;
    }

    /** Waits for the install thread to hand an APK to the installer. */
    private static IntentForResult awaitInstaller(MainActivity activity) throws InterruptedException {
        // 200 rounds of 50 ms give the background copy about 10 seconds; after that it returns
        // null, which callers assert against.
        for (int i = 0; i < 200; i++) {
            // Idling runs what the install thread posted to the main thread, including progress
            // text and the start of the installer.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one entry off the started-for-result queue, so any other intent
            // started for result while waiting is passed over.
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.intent.getAction())) {
                // A second idle runs work posted just after the installer start, so the final
                // progress text is on screen before assertions.
                shadowOf(Looper.getMainLooper()).idle();
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static IntentForResult clickInstall(MainActivity activity) throws InterruptedException {
        activity.views.installAppLayout.performClick();
        return awaitInstaller(activity);
    }

    private static void clickPositive(AlertDialog dialog) {
        // Idling runs any main-thread work the button's listener posted, so callers see its effect
        // at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog, which MainActivity builds as a MaterialDialog. */
    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        // md_text_message is the MaterialDialog message view; if the latest dialog is built
        // another way or none exists, this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.md_text_message)).getText().toString();
    }

    private static void clickDialogPositive() {
        // Unlike the AlertDialog mod offer, MaterialDialog buttons are reached by id; callers
        // check the effect through the next started intent or permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.md_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage permission request as the system does. */
    private void answerPermission(MainActivity activity, int result) {
        // The grant is applied before the result is delivered, so a permission check made while
        // handling the answer already sees the new state.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // These extras are the names and results that the platform's permission request screen
        // returns; receiveResult routes them to onRequestPermissionsResult.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // peek leaves the pending permission request in the queue; the answer is matched to it by
        // its intent.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, RESULT_OK, answer);
    }

    /**
     * Reads an asset whole, as the reference for byte comparisons with extracted and handed files.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] handedApk(MainActivity activity) throws Exception {
        // Exactly one file must be there, the copied APK; listFiles returns null when the folder
        // is missing, which fails as a NullPointerException.
        File[] apks = activity.getTempFolder().listFiles();
        assertEquals(1, apks.length);
        return Files.readAllBytes(apks[0].toPath());
    }

    /**
     * Registers the target as installed with the given versionCode, which MainActivity compares
     * with the bundled version when it resumes.
     */
    private void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TARGET;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void screenShowsTargetPermissionSpaceAndHelp() {
        MainActivity activity = launch(new Intent());
        assertEquals("Sample App", activity.views.targetAppName.getText().toString());
        // The target size uses binary units with one decimal, unlike the free-space text below.
        assertEquals("Version 1.0, 50.0 MiB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertEquals(activity.getString(R.string.permission_granted), activity.views.sdPermissionsStatus.getText());
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        // Free space depends on the host disk, so only the format is checked: a whole number or
        // one with one decimal, then a unit, as in 12.3 GB.
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("\\d+(\\.\\d)? (B|kB|MB|GB|TB|PB|EB)"));
        assertTrue(activity.views.remainingCapacityCheckbox.isChecked());
        WebView help = activity.views.helpTextWeb;
        // Robolectric records the last loadData call, so the help HTML is compared as it was
        // passed in, not as rendered.
        assertEquals(activity.getString(R.string.help_text), shadowOf(help).getLastLoadData().data);
        assertNotNull(activity.views.appIcon.getDrawable());
        assertNotNull(activity.views.websiteImage.getDrawable());
    }

    @Test
    public void buttonSaysUpdateOnlyForAnOlderInstalledVersion() {
        // The controller is kept so the same activity can be paused and resumed after the
        // installed version changes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Install", activity.views.installAppText.getText().toString());

        // Version 9 is older than the bundled app, so the button offers an update and mode becomes
        // 1.
        installTarget(9);
        controller.pause().resume();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals(1, activity.mode);

        // Version 10 is not older, so the label goes back to Install and mode to 0; an equal
        // version does not count as an update.
        installTarget(10);
        controller.pause().resume();
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals(0, activity.mode);
    }

    @Test
    public void installHandsTheBundledApkToTheInstaller() throws Exception {
        MainActivity activity = launchAndCancelMod();
        activity.views.installAppLayout.performClick();
        // Checked before any idling: the click itself disables the button while the install runs.
        assertFalse(activity.views.installAppLayout.isEnabled());
        IntentForResult started = awaitInstaller(activity);

        assertNotNull(started);
        // Request code 2 is the one whose result later removes the temp folder and may open the
        // target.
        assertEquals(2, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // EXTRA_RETURN_RESULT makes the installer report back, which the result test depends on;
        // the read grant lets it open the FileProvider content URI.
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", intent.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", intent.getData().getAuthority());
        assertArrayEquals(asset("install.apk"), handedApk(activity));
        // Progress ends at 100 under the Install title, written through ProgressRunnable.
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());
    }

    @Test
    public void installCopiesExternalData() throws Exception {
        assertNotNull(clickInstall(launchAndCancelMod()));
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/" + TARGET);
        // The nested files/settings.txt shows that subfolders under the data folder are created.
        for (String name : new String[]{"readme.txt", "files/settings.txt"}) {
            assertArrayEquals(asset("external_data/" + name), Files.readAllBytes(new File(data, name).toPath()));
        }
    }

    @Test
    public void installCopiesObb() throws Exception {
        assertNotNull(clickInstall(launchAndCancelMod()));
        // OBB files keep their main.<versionCode>.<package>.obb name when copied.
        String name = "main.10." + TARGET + ".obb";
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + TARGET + "/" + name);
        assertArrayEquals(asset("obb/" + name), Files.readAllBytes(obb.toPath()));
    }

    @Test
    public void extractionReportsProgressFromZeroToHundred() {
        MainActivity activity = launchAndCancelMod();
        List<Object> progress = new ArrayList<>();
        // The callback runs synchronously on the test thread, and each value is a percent of all
        // listed bytes: 0 before copying, 21 * 100 / 30 = 70 after the first file, 100 at the end.
        activity.extractAssetFiles("external_data", "json_info/external_data.json", app.getCacheDir(), value -> {
            progress.add(value);
            return kotlin.Unit.INSTANCE;
        });
        // 21 of 30 bytes after the first file
        assertEquals(List.of(0, 70, 100), progress);
    }

    @Test
    public void installerResultRemovesTheApkAndOpensTheTargetOnSuccess() throws Exception {
        MainActivity activity = launchAndCancelMod();
        IntentForResult started = clickInstall(activity);
        // A cancelled install still removes the temp folder and leaves the activity open.
        shadowOf(activity).receiveResult(started.intent, RESULT_CANCELED, null);
        assertFalse(activity.getTempFolder().exists());
        assertFalse(activity.isFinishing());
        // Nothing was started after the installer
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).peekNextStartedActivity().getAction());

        // Second round: the target is installed and given a launcher activity, so a successful
        // install has something to open.
        installTarget(10);
        ComponentName main = new ComponentName(TARGET, TARGET + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        MainActivity second = launchAndCancelMod();
        started = clickInstall(second);
        // On RESULT_OK the activity opens the target's launcher activity and finishes itself.
        shadowOf(second).receiveResult(started.intent, RESULT_OK, null);
        assertFalse(second.getTempFolder().exists());
        assertEquals(main, shadowOf(second).peekNextStartedActivity().getComponent());
        assertTrue(second.isFinishing());
    }

    @Test
    public void missingSpaceShowsItsDialogAndStartsNoInstall() throws Exception {
        // Without external storage the free space counts as 0
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        MainActivity activity = launchAndCancelMod();
        // Zero free space shows as 0 B and leaves the space checkbox unchecked.
        assertEquals("0 B", activity.views.remainingCapacity.getText().toString());
        assertFalse(activity.views.remainingCapacityCheckbox.isChecked());

        // The space check runs on click: it shows the need-space dialog, leaves the button enabled
        // and starts no installer.
        activity.views.installAppLayout.performClick();
        assertEquals(activity.getString(R.string.need_space_on_device_message), dialogMessage());
        assertTrue(activity.views.installAppLayout.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unknownSourcesAreAllowedInSettingsThenTheInstallRestarts() throws Exception {
        // Without install rights, the click leads to the manage-installation dialog instead of the
        // copy.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = launch(new Intent());
        // Accepting the mod here is what makes the restart intent carry selected_mod.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        activity.views.installAppLayout.performClick();
        assertEquals(activity.getString(R.string.manage_package_installation_message), dialogMessage());
        clickDialogPositive();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());

        // onActivityResult ends with System.exit, as the expected SecurityException shows;
        // throwing from checkExit turns that exit into an exception so the test JVM survives,
        // while the empty checkPermission allows everything else.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> activity.onActivityResult(3, RESULT_OK, null));
        } finally {
            // Restored in finally so later tests run without the exit block, whatever happened
            // above.
            System.setSecurityManager(previous);
        }
        // The restart reopens MainActivity with install_app, which starts the install without a
        // click, and selected_mod, which keeps the mod choice.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("install_app", false));
        assertTrue(relaunch.getBooleanExtra("selected_mod", false));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // No button is clicked here: the install_app extra alone leads the relaunched activity to
        // the installer.
        MainActivity relaunched = launch(relaunch);
        assertEquals(2, awaitInstaller(relaunched).requestCode);
        assertArrayEquals(asset("install_mod.apk"), handedApk(relaunched));
    }

    @Test
    public void permissionCheckboxAsksWithoutToggling() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launchAndCancelMod();
        assertEquals(activity.getString(R.string.permission_not_granted), activity.views.sdPermissionsStatus.getText());
        // ACTION_DOWN is consumed but the box stays unchecked: the touch only sends the permission
        // request, with request code 1.
        assertTrue(activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantingThePermissionResumesTheInstall() throws Exception {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launchAndCancelMod();
        // With the permission missing, the click asks for it and keeps the button enabled instead
        // of starting the copy.
        activity.views.installAppLayout.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(activity.views.installAppLayout.isEnabled());

        // Granting updates the checkbox and continues the pending install without another click.
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals(2, awaitInstaller(activity).requestCode);
    }

    @Test
    public void refusalWithRationaleExplainsAndAsksAgain() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // The rationale flag makes a denial show the explaining dialog instead of the settings
        // one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = launchAndCancelMod();
        activity.views.installAppLayout.performClick();
        Object installRequest = shadowOf(activity).getLastRequestedPermission();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_not_granted_message), dialogMessage());
        clickDialogPositive();
        // assertNotSame shows that the positive button made a fresh request rather than leaving
        // the old one as the latest.
        assertNotSame(installRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusalWithoutRationaleOpensSettingsAndDropsTheInstall() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launchAndCancelMod();
        activity.views.installAppLayout.performClick();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_disabled_message), dialogMessage());
        // With no rationale, the positive button opens this app's details screen instead of asking
        // again.
        clickDialogPositive();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // Granted later, through the checkbox: the dropped install does not start
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        // The button stays enabled, so no install started: once the denial has dropped it, a later
        // grant does not bring the install back.
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    @Test
    public void modDialogShowsOnceAndAConfirmedModIsInstalled() throws Exception {
        MainActivity activity = launch(new Intent());
        // Exactly one dialog is shown at launch: the mod offer.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mod_dialog_message), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.mod_dialog_confirm), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.mod_dialog_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Confirming switches the handed APK from install.apk to install_mod.apk.
        clickPositive(dialog);
        assertNotNull(clickInstall(activity));
        assertArrayEquals(asset("install_mod.apk"), handedApk(activity));
    }

    @Test
    public void modMarkerIsFoundAsASubstring() {
        // Matching is by contains: x_install_mod.apk holds the marker, while mod.apk is only part
        // of it and does not match; an empty array gives false.
        assertTrue(MainActivity.ExistsInArray(new String[]{"mod.apk", "x_install_mod.apk"}, "install_mod.apk"));
        assertFalse(MainActivity.ExistsInArray(new String[]{"install.apk", "mod.apk"}, "install_mod.apk"));
        assertFalse(MainActivity.ExistsInArray(new String[0], "install_mod.apk"));
    }

    @Test
    public void websiteIconOpensTheWebsite() {
        MainActivity activity = launchAndCancelMod();
        // The click opens website_url as an ACTION_VIEW intent, read back from the activity's
        // started-activity queue.
        activity.views.websiteImage.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.website_url)), view.getData());
    }
}
