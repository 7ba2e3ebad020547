// Stand-in for the minified Kotlin one-argument function type.
package unnamed;

public interface dh<P, R> {
    R c(P argument);
}
