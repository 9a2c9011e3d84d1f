package app.random

import java.util.Random

/**
 * Hands out a [Random]. Subclasses override [provide] or, under its other name, [create]; each
 * name answers through the other.
 */
abstract class RandomSource {
    /**
     * A subclass must override one of the two. With neither overridden, each calls the other
     * without end.
     */
    open fun provide(): Random = create()

    open fun create(): Random = provide()
}
