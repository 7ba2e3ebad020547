package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanredex.container.MainActivity;

/**
 * The manage_package_installation dialog's positive button: opens the unknown-sources setting
 * of this app for result with request code 3.
 */
public final class ManageInstallSettingsListener implements dh<DialogInterface, cg> {
    private final MainActivity activity;

    public ManageInstallSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public cg c(DialogInterface dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        return cg.a;
    }
}
