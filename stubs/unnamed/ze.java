// Stand-in for the minified dialog builder: hands on to android.app.AlertDialog.Builder. The
// trailing default-argument ints and nulls of the static setters are ignored.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ze extends AlertDialog.Builder {
    public ze(Context context, Object unused, int defaults) {
        super(context);
    }

    /** Title */
    public static void e(ze builder, int title, Object unused, int defaults) {
        builder.setTitle(title);
    }

    /** Message */
    public static void b(ze builder, int message, Object unused, Object unusedCallback, int defaults) {
        builder.setMessage(message);
    }

    /** Negative button, which dismisses the dialog */
    public static void c(ze builder, int text, Object unused, Object unusedCallback, int defaults) {
        builder.setNegativeButton(text, null);
    }

    /** Positive button; the callback, if any, gets the dialog. */
    public static void d(ze builder, int text, Object unused, Function1<? super DialogInterface, ?> callback, int defaults) {
        builder.setPositiveButton(text, callback == null ? null : (dialog, which) -> callback.invoke(dialog));
    }

    public void a(boolean cancelable) {
        setCancelable(cancelable);
    }
}
