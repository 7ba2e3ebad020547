// Stand-in for the minified activity base class: a plain Activity.
package unnamed;

import android.app.Activity;

public class z extends Activity {
}
