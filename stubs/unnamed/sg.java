// Stand-in for the minified Kotlin no-argument function type.
package unnamed;

public interface sg<R> {
    R a();
}
