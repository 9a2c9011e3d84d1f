/*
 * Supplies the calling thread's ThreadLocalRandom as the random source; each thread gets its own
 * instance.
 */
package app.random2

import app.random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class RandomProvider : RandomSource() {
    override fun create(): Random = ThreadLocalRandom.current()
}
