// Stand-in for a minified library constant that MainActivity reads and does not use.
package unnamed;

public final class p6 {
    public static final int b = 0;

    private p6() {
    }
}
