// Stand-in for the minified Kotlin Unit: the single value that callbacks return.
package unnamed;

public final class cg {
    public static final cg a = new cg();

    private cg() {
    }
}
