// Stand-in for the minified Kotlin lambda base class, built with the lambda's arity.
package unnamed;

public abstract class wh {
    protected wh(int arity) {
    }
}
