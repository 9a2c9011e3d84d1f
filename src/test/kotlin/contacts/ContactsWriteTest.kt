package contacts

import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.Settings
import android.support.v4.media.session.ContactHandlerOperations
import app.sms.YieldPointFunction
import host.DartSide
import mapping.toContact
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts plug-in's writes (insert, insertAll, update, updateAll, delete, deleteAll) through its channel. */
@RunWith(RobolectricTestRunner::class)
class ContactsWriteTest {
    private val dart = DartSide()

    private fun call(method: String, args: Map<String, Any?>): Any? =
        dart.call("contacts", method, args).also { assertNull(it.toString(), it.errorCode) }.value

    /**
     * Answers the error message, which is null when the call succeeds.
     */
    private fun error(method: String, args: Map<String, Any?>) = dart.call("contacts", method, args).errorMessage

    @Suppress("UNCHECKED_CAST")
    private fun get(id: Any?, vararg properties: String) = call("get", mapOf("id" to id, "properties" to properties.toList())) as Map<String, Any?>

    private fun insert(contact: Map<String, Any?>) = call("insert", mapOf("contact" to contact)) as String

    private fun insertAll(contacts: List<Map<String, Any?>>) = call("insertAll", mapOf("contacts" to contacts)) as List<*>

    /**
     * A successful update answers null.
     */
    private fun update(contact: Map<String, Any?>) = assertNull(call("update", mapOf("contact" to contact)))

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.list(key: String) = this[key] as List<Map<String, Any?>>

    private fun name(first: String, last: String = "Lee") = mapOf("first" to first, "last" to last)
    private fun phone(number: String) = mapOf("number" to number, "label" to "mobile")

    @Test
    fun insertAnswersTheNewContactsIdAndGetReadsItBack() {
        val photo = byteArrayOf(1, 2, 3)
        val id = insert(mapOf(
            "name" to name("Ann"), "phones" to listOf(phone("555-0100")),
            "emails" to listOf(mapOf("address" to "ann@example.com", "label" to "work")),
            "organizations" to listOf(mapOf("company" to "Acme", "title" to "CEO")), "isFavorite" to true, "photo" to photo,
        ))
        val contact = get(id, "name", "phone", "email", "organization", "favorite", "photoThumbnail")
        assertEquals("Ann Lee", contact["displayName"])
        assertEquals(listOf("555-0100", "mobile"), contact.list("phones")[0].let { listOf(it["number"], it["label"]) })
        assertEquals(listOf("ann@example.com", "work"), contact.list("emails")[0].let { listOf(it["address"], it["label"]) })
        assertEquals("CEO", contact.list("organizations")[0]["title"])
        assertEquals(true, contact["isFavorite"])
        assertArrayEquals(photo, contact["thumbnail"] as ByteArray)
    }

    @Test
    fun insertAllBeyondOneBatchAnswersIdsInInputOrder() {
        val firsts = listOf("Cy", "Ann", "Dee", "Bo")
        // 4 contacts of 62 operations each: 248, applied in two batches.
        val ids = insertAll(firsts.map { mapOf("name" to name(it), "phones" to (1..60).map { n -> phone("555-$n") }) })
        // The ids come back in input order, not sorted by name (Cy first).
        assertEquals(firsts, ids.map { (get(it, "name")["name"] as Map<*, *>)["first"] })
        // The last contact keeps all 60 phones, so nothing is lost where the batches split.
        assertEquals(60, get(ids[3], "phone").list("phones").size)
    }

    @Test
    fun updateWritesTheReadPropertiesAndLeavesTheOthers() {
        val id = insert(mapOf(
            "name" to name("Ann"), "phones" to listOf(phone("555-0100"), phone("555-0101")),
            "emails" to listOf(mapOf("address" to "ann@example.com")), "notes" to listOf(mapOf("note" to "Met at work")),
            "isFavorite" to true,
        ))
        val read = get(id, "name", "phone", "email", "address")
        val phones = read.list("phones")
        // Adding to what was read keeps its id and metadata; the metadata's properties decide what
        // update writes.
        val sent = read + mapOf(
            "name" to name("Ann", "Smith"),
            "phones" to listOf(phones[0] + ("number" to "555-0199"), phones[1], phone("555-0102")),
            "emails" to listOf(mapOf("address" to "ann@home.org")), // the stored one left out: deleted
            "addresses" to listOf(mapOf("street" to "1 Main St", "city" to "Springfield", "label" to "home")),
            "notes" to emptyList<Any>(), "isFavorite" to false, // not read: left as stored
        )
        update(sent)
        val contact = get(id, "name", "phone", "email", "address", "note", "favorite")
        assertEquals("Ann Smith", contact["displayName"])
        assertEquals(listOf("555-0199", "555-0101", "555-0102"), contact.list("phones").map { it["number"] })
        // The kept phones are updated in place: their data ids are unchanged.
        assertEquals(phones.map { it["dataId"] }, contact.list("phones").take(2).map { it["dataId"] })
        assertEquals(listOf("ann@home.org"), contact.list("emails").map { it["address"] })
        assertEquals("Springfield", contact.list("addresses")[0]["city"])
        assertEquals("Met at work", contact.list("notes")[0]["note"])
        // Notes and favorite were not read, so the sent empty notes and false favorite are
        // ignored.
        assertEquals(true, contact["isFavorite"])
        // Without an id or without metadata, update answers an error.
        assertEquals("Contact ID is required for update", error("update", mapOf("contact" to sent - "id")))
        assertTrue(error("update", mapOf("contact" to sent - "metadata"))!!.startsWith("Contact must have metadata"))
    }

    @Test
    fun anUpdatesNewRowGoesToTheRawContactOfTheDefaultAccountWhenNoReadRowPointsAtOne() {
        val id = insert(mapOf("name" to name("Ann")))
        val resolver = dart.activity.contentResolver
        val work = ContentValues().apply { put(RawContacts.ACCOUNT_TYPE, "org.example"); put(RawContacts.ACCOUNT_NAME, "work") }
        val linked = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, work)!!)
        // A second raw contact, in the "work" account, joined to the same contact.
        resolver.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, linked), ContentValues().apply { put(RawContacts.CONTACT_ID, id) }, null, null)
        // Makes "work" the default account through a settings row.
        resolver.insert(Settings.CONTENT_URI, ContentValues(work).apply { put("is_default", 1) })
        // No phone rows were read, so no read row names a raw contact, and the new phone goes to
        // the default account's raw contact.
        update(get(id, "phone") + ("phones" to listOf(phone("555-0100"))))
        resolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID), "${Data.DATA1} = ?", arrayOf("555-0100"), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(linked, it.getLong(0))
        }
    }

    @Test
    fun updateAllWritesEachContactAndRefusesContactsReadWithDifferentProperties() {
        val ids = insertAll(listOf(mapOf("name" to name("Ann")), mapOf("name" to name("Bo"))))
        fun names() = ids.map { get(it, "name")["displayName"] }
        val ann = get(ids[0], "name") + ("name" to name("Ann", "Smith"))
        val bo = get(ids[1], "name", "phone") + ("name" to name("Bo", "Smith"))
        // Different property sets are refused as a whole: neither contact is written.
        assertTrue(error("updateAll", mapOf("contacts" to listOf(ann, bo)))!!.startsWith("All contacts must have the same set of properties"))
        assertEquals(listOf("Ann Lee", "Bo Lee"), names())
        // With Ann's metadata Bo's properties match, even though Bo's read also holds phones.
        assertNull(call("updateAll", mapOf("contacts" to listOf(ann, bo + ("metadata" to ann["metadata"])))))
        assertEquals(listOf("Ann Smith", "Bo Smith"), names())
    }

    @Test
    fun deleteRemovesOneContactAndDeleteAllSeveralWithTheirData() {
        val ids = insertAll(listOf("Ann", "Bo", "Cy").map { mapOf("name" to name(it), "phones" to listOf(phone("555-0100"))) })
        assertNull(call("delete", mapOf("id" to ids[0])))
        assertEquals("Contact with ID ${ids[0]} not found", error("get", mapOf("id" to ids[0])))
        // An empty id list succeeds and deletes nothing.
        assertNull(call("deleteAll", mapOf("ids" to emptyList<String>())))
        assertEquals(ids.drop(1), (call("getAll", emptyMap()) as List<*>).map { (it as Map<*, *>)["id"] })
        assertNull(call("deleteAll", mapOf("ids" to ids.drop(1))))
        assertEquals(emptyList<Any>(), call("getAll", emptyMap()))
        // Deleting contacts also leaves no data rows behind.
        dart.activity.contentResolver.query(Data.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }

    @Test
    fun anUpdateWritesThePhotoAndTheContactRowOnlyAsRead() {
        val id = insert(mapOf("name" to name("Ann"), "photo" to byteArrayOf(1, 2)))
        fun thumbnail() = get(id, "photoThumbnail")["thumbnail"]
        // The photo was not read, so the update keeps it.
        update(get(id, "name")) // read without the photo: kept
        assertArrayEquals(byteArrayOf(1, 2), thumbnail() as ByteArray)
        update(get(id, "name") + ("photo" to byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(3), thumbnail() as ByteArray)
        val options = arrayOf("favorite", "ringtone", "sendToVoicemail")
        // A null thumbnail with photoThumbnail read removes the photo.
        update(get(id, "photoThumbnail", *options) +
            mapOf("thumbnail" to null, "isFavorite" to true, "ringtone" to "content://r/1", "sendToVoicemail" to true))
        fun read() = get(id, "photoThumbnail", *options).let { listOf(it["thumbnail"], it["isFavorite"], it["ringtone"], it["sendToVoicemail"]) }
        assertEquals(listOf(null, true, "content://r/1", true), read())
        // The ringtone was read, so null clears it; the false favorite was not read and is
        // ignored.
        update(get(id, "ringtone") + mapOf("ringtone" to null, "isFavorite" to false)) // favorite not read: kept
        assertEquals(listOf(null, true, null, true), read())
    }

    @Test
    fun insertOperationsYieldAtEveryHundredthOperationOfTheBatch() {
        val contact = mapOf("name" to name("Ann"), "phones" to (1..100).map { phone("$it") }).toContact()
        val operations = ContactHandlerOperations.rawContactInserts(contact, null, 150, 150, YieldPointFunction(1))
        // One raw contact insert, one name and 100 phones: 102 operations.
        assertEquals(102, operations.size)
        // The operations start at batch index 150, so only list index 49 (150 + 49 = 199, the
        // 200th operation) allows a yield.
        assertEquals(listOf(49), operations.indices.filter { operations[it].isYieldAllowed }) // batch index 199
    }
}
