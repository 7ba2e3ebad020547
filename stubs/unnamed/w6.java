// Stand-in for the minified androidx.core FileProvider path lookup: hands on to the real one.
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class w6 {
    private final Context context;
    private final String authority;

    private w6(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static w6 a(Context context, String authority) {
        return new w6(context, authority);
    }

    /** The content Uri of the file under this authority. */
    public Uri b(File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
