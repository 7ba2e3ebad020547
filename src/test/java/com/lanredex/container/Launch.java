/*
 * Runs the app under Robolectric instead of on a device. It builds MainActivity through its full
 * start lifecycle with a launcher intent, walks the decor view tree printing every visible text,
 * prints any open alert dialog, then renders the decor view into a PNG. NATIVE graphics mode makes
 * draw produce real pixels. The qualifiers fix the screen at 360x640 dp at xhdpi (scale 2), so the
 * bitmap is 720x1280 pixels.
 */
package com.lanredex.container;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: launches MainActivity as a launcher does, prints the texts on the screen
 * and writes a screenshot to target/screen.png. Run it with {@code mvn test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        // The same action and category a home screen sends, so MainActivity sees an ordinary
        // launcher start.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, postCreate and resume and makes the window visible, so views
        // are laid out and have sizes before drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The mod offer, when a mod is bundled, shows in a dialog above the screen
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is its own window, so printTexts on the activity's decor view never reaches its
        // text.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // A relative path, resolved against the working directory (the module folder under Maven);
        // FileOutputStream throws if the target folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // Buttons and checkboxes are TextViews too, so their labels print; isShown also checks
        // ancestors, so texts inside a hidden group are skipped even though the group is still
        // walked.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
