// Stand-in for the minified Kotlin Charsets holder.
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class li {
    public static final Charset a = StandardCharsets.UTF_8;

    private li() {
    }
}
