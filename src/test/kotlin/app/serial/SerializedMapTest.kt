package app.serial

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SerializedMapTest {
    private fun write(map: Map<*, *>): ByteArray =
        ByteArrayOutputStream().also { b -> ObjectOutputStream(b).use { it.writeObject(SerializedMap(map)) } }.toByteArray()

    private fun read(bytes: ByteArray): Any? = ObjectInputStream(ByteArrayInputStream(bytes)).readObject()

    @Test
    fun mapIsWrittenAndReadBack() {
        // Null keys and null values survive the round trip.
        val map = mapOf("a" to 1, 2 to null, null to listOf("x"))
        assertEquals(map, read(write(map)))
    }

    @Test
    fun badFlagsOrNegativeSizeAreRefused() {
        // An empty map ends with its block: flags byte, int size, then the end-of-block mark.
        val flags = write(emptyMap<Any, Any>()).also { it[it.size - 6] = 1 }
        assertEquals("Unsupported flags value: 1",
            assertThrows(InvalidObjectException::class.java) { read(flags) }.message)
        // Setting the high byte of the big-endian size to 0xFF gives 0xFF000000, which is
        // -16777216.
        val size = write(emptyMap<Any, Any>()).also { it[it.size - 5] = -1 }
        assertEquals("Illegal size value: -16777216.",
            assertThrows(InvalidObjectException::class.java) { read(size) }.message)
    }
}
