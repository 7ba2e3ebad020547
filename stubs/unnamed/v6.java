// Stand-in for the minified androidx.core ContextCompat: hands on to the real one.
package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class v6 {
    private v6() {
    }

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
