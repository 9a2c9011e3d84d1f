package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class RandomProvidersTest {
    private fun onOtherThread(block: () -> Random): Random {
        var result: Random? = null
        Thread { result = block() }.apply { start(); join() }
        return result!!
    }

    @Test
    fun randomProviderKeepsOneRandomPerThread() {
        val source: RandomSource = RandomProvider()
        // On one thread, provide and create give the same instance.
        assertSame(source.provide(), source.create())
        // Another thread gets its own instance.
        assertNotSame(source.provide(), onOtherThread(source::provide))
    }

    @Test
    fun random2ProviderGivesTheThreadLocalRandom() {
        val source: RandomSource = app.random2.RandomProvider()
        // create returns the calling thread's ThreadLocalRandom.
        assertSame(ThreadLocalRandom.current(), source.create())
    }
}
