package app.enums

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.io.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

enum class Tone { LOW, MID, HIGH }

/** Written under EnumEntriesImpl's class descriptor, so a stream holds that class directly. */
class Impostor : Serializable

class EnumEntriesImplTest {
    /**
     * Three constants in declared order: LOW, MID, HIGH.
     */
    private val entries = EnumEntriesImpl(Tone.values())

    private fun roundTrip(value: Any, out: (ByteArrayOutputStream) -> ObjectOutputStream = ::ObjectOutputStream): Any? {
        val bytes = ByteArrayOutputStream()
        out(bytes).use { it.writeObject(value) }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject()
    }

    @Test
    fun listsTheConstants() {
        assertEquals(listOf(Tone.LOW, Tone.MID, Tone.HIGH), entries)
        assertEquals(2, entries.lastIndexOf(Tone.HIGH))
        // A one-constant list: the missing MID gives -1 and contains is false.
        assertEquals(-1, EnumEntriesImpl(arrayOf(Tone.LOW)).indexOf(Tone.MID))
        assertFalse(EnumEntriesImpl(arrayOf(Tone.LOW)).contains(Tone.MID))
        // Index 3 is one past the last of three constants.
        assertThrows(IndexOutOfBoundsException::class.java) { entries[3] }
    }

    @Test
    fun serializedComesBackThroughTheProxy() {
        // Written normally, the object comes back as an EnumEntriesImpl equal by elements.
        val back = roundTrip(entries)
        assertTrue(back is EnumEntriesImpl<*>)
        assertEquals(entries, back)
    }

    @Test
    fun readDirectlyIsRefused() {
        val e = assertThrows(InvalidObjectException::class.java) {
            roundTrip(Impostor()) { bytes ->
                object : ObjectOutputStream(bytes) {
                    // Swaps Impostor's descriptor for EnumEntriesImpl's, so the reader meets that
                    // class directly without its proxy.
                    override fun writeClassDescriptor(desc: ObjectStreamClass) = super.writeClassDescriptor(
                        if (desc.forClass() == Impostor::class.java) ObjectStreamClass.lookup(EnumEntriesImpl::class.java) else desc)
                }
            }
        }
        // The exact refusal message is part of what is checked.
        assertEquals("Deserialization is supported via proxy only", e.message)
    }
}
