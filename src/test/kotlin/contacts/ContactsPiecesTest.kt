package contacts

import android.telephony.SmsMessage
import contacts.website.BlockedNumber
import contacts.website.DataIdHolder
import contacts.website.Email
import contacts.website.Event
import contacts.website.Note
import contacts.website.Organization
import contacts.website.Relation
import contacts.website.SipAddress
import contacts.website.StructuredAddress
import contacts.website.WebsiteEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsPiecesTest {

    @Test
    fun conditionalMapperShapesTheDelegatesResult() {
        val seen = mutableListOf<Any>()
        // With 0 the answer is a Boolean; the delegate still gets the input. A delegate answering
        // true gives false here, and "yes" gives true.
        assertEquals(false, ConditionalMapper({ seen += it; true }, 0)("a"))
        assertEquals(true, ConditionalMapper({ "yes" }, 0)("b"))
        assertEquals("b!", ConditionalMapper({ "$it!" }, 1)("b"))
        assertEquals(listOf<Any>("a"), seen)
        // With 1 the delegate's result is cast to String, so an Int fails.
        assertThrows(ClassCastException::class.java) { ConditionalMapper({ 5 }, 1)("c") }
    }

    @Test
    fun sortedByMapperSortsByWhatTheMapperMakes() {
        val sorted = with(ContactProjections) { listOf("ccc", "a", "bb").sortedByMapper { (it as String).length } }
        assertEquals(listOf("a", "bb", "ccc"), sorted)
    }

    @Test
    fun propertySelectorKinds() {
        val id = DataIdHolder("7")
        val rows = listOf(
            Relation("Ann", dataId = id), StructuredAddress(dataId = id), Organization(dataId = id), Email("a@b.c", dataId = id),
            SipAddress("ann", dataId = id), Event("2000-01-01", dataId = id), Note("hi", id),
            WebsiteEntry("https://a.b", DataIdHolder(), id), BlockedNumber("555", dataId = id),
        )
        // Kinds 6 to 14 each read the data id of the row at the same index.
        rows.forEachIndexed { i, row -> assertEquals("7", PropertySelector(6 + i)(row)) }
        // A second kind for each row, in the same row order, reads the same data id.
        listOf(19, 25, 16, 17, 24, 23, 22, 18, 21).forEachIndexed { i, kind -> assertEquals("7", PropertySelector(kind)(rows[i])) }
        assertEquals("a@b.c", PropertySelector(15)(rows[3]))
        assertEquals("555", PropertySelector(20)(rows[8]))
        // Kind 0 on a note is true for non-empty text and false for empty text.
        assertEquals(listOf(true, false), listOf(Note("hi"), Note("")).map(PropertySelector(0)))
        // A kind that does not apply to the input answers "?", but kind 1 on a Long throws
        // instead.
        assertEquals("?", PropertySelector(1)("x"))
        assertEquals("?", PropertySelector(29)(5L))
        assertThrows(ClassCastException::class.java) { PropertySelector(1)(5L) }
        // Two hex digits per byte make a 3GPP PDU; kind 28 reads the message body.
        val pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals("How are you?", PropertySelector(28)(SmsMessage.createFromPdu(pdu, SmsMessage.FORMAT_3GPP)))
    }
}
