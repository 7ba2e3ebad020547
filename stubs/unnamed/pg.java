// Stand-in for the minified Kotlin FileTreeWalk: a walk over a file tree in the given direction.
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class pg {
    private final File root;

    public pg(File root, qg direction) {
        // BOTTOM_UP is the only direction
        this.root = root;
    }

    public Iterator<File> a() {
        List<File> files = new ArrayList<>();
        addBottomUp(root, files);
        return files.iterator();
    }

    private static void addBottomUp(File file, List<File> files) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addBottomUp(child, files);
            }
        }
        files.add(file);
    }
}
