package app.random

import java.util.Random

/** One [Random] per thread, made on the thread's first [get]. */
class RandomThreadLocal : ThreadLocal<Random>() {
    /**
     * Each thread gets its own unseeded Random, so no instance is shared between threads.
     */
    override fun initialValue(): Random = Random()
}
