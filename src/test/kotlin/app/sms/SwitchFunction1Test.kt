package app.sms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SwitchFunction1Test {
    @Test
    fun variantOneMarksEachHundredthIndexOthersCheckTheTypeAndGiveAPlaceholder() {
        assertEquals(listOf(99, 199), (0..250).filter { SwitchFunction1(1)(it) == true })
        assertEquals(listOf("?", "?", "?"), listOf(SwitchFunction1(0)(1), SwitchFunction1(2)(1L), SwitchFunction1(3)("a")))
        listOf(0 to 1L, 1 to "1", 2 to 1, 5 to 1).forEach { (variant, value) ->
            assertThrows(ClassCastException::class.java) { SwitchFunction1(variant)(value) }
        }
    }
}
