package app.reflect

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class SuppressedMethodsTest {
    @Test
    fun addsASuppressedThrowable() {
        val primary = IllegalStateException()
        val other = RuntimeException()
        // The method is looked up by reflection and is nullable. Here it must exist, and it adds
        // other to primary's suppressed list.
        SuppressedMethods.addSuppressedMethod!!.invoke(primary, other)
        assertArrayEquals(arrayOf<Throwable>(other), primary.suppressed)
    }
}
