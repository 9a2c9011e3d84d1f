package app.sms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class YieldPointFunctionTest {
    @Test
    fun variantOneMarksEachHundredthIndexOthersCheckTheTypeAndGiveAPlaceholder() {
        // Variant 1 is true where index + 1 is a multiple of 100: 99 and 199 up to 250.
        assertEquals(listOf(99, 199), (0..250).filter { YieldPointFunction(1)(it) == true })
        assertEquals(listOf("?", "?", "?"), listOf(YieldPointFunction(0)(1), YieldPointFunction(2)(1L), YieldPointFunction(3)("a")))
        // Each variant takes one type: 0 an Int, 2 a Long, 3 a String. Another type, or variant 5
        // with an Int, throws ClassCastException.
        listOf(0 to 1L, 1 to "1", 2 to 1, 5 to 1).forEach { (variant, value) ->
            assertThrows(ClassCastException::class.java) { YieldPointFunction(variant)(value) }
        }
    }
}
