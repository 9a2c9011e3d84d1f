/*
 * Returns a Random from a RandomThreadLocal on each provide call.
 */
package app.random

import java.util.Random

internal class RandomProvider : RandomSource() {
    private val random = RandomThreadLocal()

    override fun provide(): Random = random.get()
}
