// Stand-in for the minified Kotlin FileWalkDirection.
package unnamed;

public enum qg {
    /** Each folder comes after its contents. */
    BOTTOM_UP
}
