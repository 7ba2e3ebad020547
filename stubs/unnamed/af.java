// Stand-in for the minified Kotlin helpers: Closeable.use's close and Array.contains.
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class af {
    private af() {
    }

    /** Closes the resource; a failure to close is added to the Throwable already thrown, if any. */
    public static void a(Closeable closeable, Throwable thrown) throws IOException {
        if (closeable == null) {
            return;
        }
        if (thrown == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            thrown.addSuppressed(closeError);
        }
    }

    public static boolean b(Object[] array, Object value) {
        for (Object element : array) {
            if (vh.a(element, value)) {
                return true;
            }
        }
        return false;
    }
}
