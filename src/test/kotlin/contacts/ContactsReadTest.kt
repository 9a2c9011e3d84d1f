package contacts

import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import android.provider.ContactsContract.Profile
import android.provider.ContactsContract.RawContacts
import android.net.Uri
import host.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts plug-in's reads (get, get by lookup key, getAll and its filters, getProfile) through its channel. */
@RunWith(RobolectricTestRunner::class)
class ContactsReadTest {
    private val dart = DartSide()
    private val resolver get() = dart.activity.contentResolver

    /** A raw contact (in [account], or of the profile) with data rows of (mime type, columns); answers the contact id. */
    private fun add(vararg rows: Pair<String, Map<String, Any>>, account: String? = null, uri: Uri = RawContacts.CONTENT_URI): String {
        val raw = ContentUris.parseId(resolver.insert(uri, ContentValues().apply {
            // The account type is always "com.test", which the account filters below must match.
            if (account != null) { put(RawContacts.ACCOUNT_TYPE, "com.test"); put(RawContacts.ACCOUNT_NAME, account) }
        })!!)
        for ((mime, columns) in rows) resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, raw)
            put(Data.MIMETYPE, mime)
            // Byte arrays go in as blobs (the photo's data15); everything else goes in as its
            // string, type codes included.
            columns.forEach { (key, value) -> if (value is ByteArray) put(key, value) else put(key, value.toString()) }
        })
        // The raw contact id is answered as the contact id; the tests rely on raw contact n being
        // contact n.
        return raw.toString()
    }

    /**
     * data2 and data3 are the given and family names; for phone and email, data1 is the value and
     * data2 the type.
     */
    private fun name(first: String, last: String) = StructuredName.CONTENT_ITEM_TYPE to mapOf("data2" to first, "data3" to last)
    private fun phone(number: String, type: Int = Phone.TYPE_MOBILE) = Phone.CONTENT_ITEM_TYPE to mapOf("data1" to number, "data2" to type)
    private fun email(address: String) = Email.CONTENT_ITEM_TYPE to mapOf("data1" to address, "data2" to Email.TYPE_WORK)

    @Suppress("UNCHECKED_CAST")
    private fun call(method: String, args: Map<String, Any?>): Any? =
        dart.call("contacts", method, args).also { assertNull(it.toString(), it.errorCode) }.value

    @Suppress("UNCHECKED_CAST")
    private fun get(args: Map<String, Any?>) = call("get", args) as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun ids(args: Map<String, Any?>) = (call("getAll", args) as List<Map<String, Any?>>).map { it["id"] }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.first(key: String) = (this[key] as List<Map<String, Any?>>)[0]

    private val thumb = byteArrayOf(1, 2, 3)

    @Test
    fun getReadsTheAskedPropertiesOfAContact() {
        val id = add(
            name("Ann", "Lee"), phone("+1 555 0100"), email("ann@example.com"),
            StructuredPostal.CONTENT_ITEM_TYPE to mapOf("data1" to "1 Main St", "data7" to "Springfield", "data2" to 1),
            Organization.CONTENT_ITEM_TYPE to mapOf("data1" to "Acme", "data4" to "CEO"),
            Website.CONTENT_ITEM_TYPE to mapOf("data1" to "https://ann.example", "data2" to Website.TYPE_BLOG),
            Im.CONTENT_ITEM_TYPE to mapOf("data1" to "ann_l", "data5" to Im.PROTOCOL_SKYPE),
            Event.CONTENT_ITEM_TYPE to mapOf("data1" to "1990-04-01", "data2" to Event.TYPE_BIRTHDAY),
            Relation.CONTENT_ITEM_TYPE to mapOf("data1" to "Bob", "data2" to 0, "data3" to "Mentor"),
            Note.CONTENT_ITEM_TYPE to mapOf("data1" to "Met at work"),
            Photo.CONTENT_ITEM_TYPE to mapOf("data15" to thumb),
            account = "ann@work",
        )
        // With no selection this stars and sets a ringtone on every raw contact; only one exists
        // here.
        resolver.update(RawContacts.CONTENT_URI, ContentValues().apply { put("starred", 1); put("custom_ringtone", "content://r/1") }, null, null)
        val all = listOf("name", "phone", "address", "organization", "website", "socialMedia", "event", "relation", "note",
            "favorite", "ringtone", "sendToVoicemail", "timestamp", "photoThumbnail", "identifiers")
        // The account limits the raw contacts read to that account's.
        val contact = get(mapOf("id" to id, "properties" to all, "account" to mapOf("type" to "com.test", "name" to "ann@work")))

        assertEquals("Ann Lee", contact["displayName"])
        assertEquals("Ann", (contact["name"] as Map<*, *>)["first"])
        // Only number and label are compared; any other keys the answer holds are ignored.
        assertEquals(mapOf("number" to "+1 555 0100", "label" to "mobile"), contact.first("phones").filterKeys { it == "number" || it == "label" })
        // The key is present but empty, because "email" is not among the asked properties.
        assertEquals(emptyList<Any>(), contact["emails"]) // not asked
        assertEquals("Springfield", contact.first("addresses")["city"])
        // Postal type 1 is answered as "home".
        assertEquals("home", contact.first("addresses")["label"])
        assertEquals("CEO", contact.first("organizations")["title"])
        assertEquals("blog", contact.first("websites")["label"])
        assertEquals("skype", contact.first("socialMedias")["label"])
        assertEquals(mapOf("date" to "1990-04-01", "label" to "birthday"), contact.first("events").filterKeys { it != "customLabel" && it != "dataId" })
        // Relation type 0 reads as "custom", with data3 as the custom label.
        assertEquals(listOf("custom", "Mentor"), contact.first("relations").let { listOf(it["label"], it["customLabel"]) })
        assertEquals("Met at work", contact.first("notes")["note"])
        assertEquals(listOf(true, "content://r/1", false), listOf(contact["isFavorite"], contact["ringtone"], contact["sendToVoicemail"]))
        assertTrue(contact["timestamp"] is Long)
        assertArrayEquals(thumb, contact["thumbnail"] as ByteArray)
        // The lookup key is "0r" followed by the raw contact id.
        assertEquals("0r$id", contact["lookupKey"])
        assertEquals(mapOf("type" to "com.test", "name" to "ann@work"), contact.first("rawContacts")["account"])
        assertEquals(listOf(mapOf("type" to "com.test", "name" to "ann@work")), contact["accounts"])
        // The metadata lists the asked properties, sorted.
        assertEquals(all.sorted(), (contact["metadata"] as Map<*, *>)["properties"])
    }

    @Test
    fun getFindsAContactByLookupKeyAndAnswersAnErrorForAnUnknownOne() {
        val id = add(name("Ann", "Lee"), phone("555-0100"))
        // With lookup, id is a lookup key; the answer carries the plain contact id, and name is
        // null because it was not asked.
        val contact = get(mapOf("id" to "0r$id", "lookup" to true, "properties" to listOf("phone")))
        assertEquals(listOf(id, null), listOf(contact["id"], contact["name"]))
        // An unknown plain id has this exact message; an unknown lookup key only has to answer
        // some error code.
        assertEquals("Contact with ID 99 not found", dart.call("contacts", "get", mapOf("id" to "99")).errorMessage)
        assertTrue(dart.call("contacts", "get", mapOf("id" to "0r99", "lookup" to true)).errorCode != null)
    }

    @Test
    fun getReadsOnlyTheRawContactsAsked() {
        val id = add(phone("555-0100"))
        // Raw contact n is contact n in the stand-in: the other contact's raw contact holds none of this one's rows.
        val other = add(phone("555-0101"))
        // rawContactIds are Ints here; only rows of those raw contacts are read.
        val contact = get(mapOf("id" to id, "properties" to listOf("phone"), "rawContactIds" to listOf(other.toInt())))
        assertEquals(emptyList<Any>(), contact["phones"])
    }

    @Test
    fun aThumbnailAskedAloneIsReadThroughThePhotoUri() {
        val id = add(name("Ann", "Lee"), Photo.CONTENT_ITEM_TYPE to mapOf("data15" to thumb))
        // Asked alone, the thumbnail is still answered as its bytes.
        assertArrayEquals(thumb, get(mapOf("id" to id, "properties" to listOf("photoThumbnail")))["thumbnail"] as ByteArray)
    }

    @Test
    fun getAllListsContactsByNameWithinALimit() {
        val cy = add(name("Cy", "Young"))
        val ann = add(name("Ann", "Lee"))
        val bo = add(name("Bo", "Ek"))
        // Sorted by display name, not insert order: Cy was added first and comes last.
        assertEquals(listOf(ann, bo, cy), ids(mapOf("properties" to listOf("name"))))
        // The limit applies after sorting, and with no properties asked.
        assertEquals(listOf(ann, bo), ids(mapOf("limit" to 2)))
    }

    @Test
    fun getAllFiltersByIdNamePhoneEmailGroupAndAccount() {
        // A membership row's data1 holds the group id; the group filter takes it as a string.
        val group = ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, ContentValues().apply { put(Groups.TITLE, "Friends") })!!)
        val ann = add(name("Ann", "Lee"), phone("555-0100"), email("ann@example.com"), account = "a")
        val bo = add(name("Bo", "Ek"), phone("555-0199"), GroupMembership.CONTENT_ITEM_TYPE to mapOf("data1" to group), account = "b")
        add(name("Cy", "Young"), email("cy@example.org"))
        assertEquals(listOf(bo), ids(mapOf("filter" to mapOf("id" to listOf(bo)))))
        assertEquals(listOf(ann), ids(mapOf("filter" to mapOf("name" to "Lee"))))
        // Phone and email filters match part of the value: "0199" finds "555-0199", and
        // "example.com" leaves out "example.org".
        assertEquals(listOf(bo), ids(mapOf("filter" to mapOf("phone" to "0199"))))
        assertEquals(listOf(ann), ids(mapOf("filter" to mapOf("email" to "example.com"))))
        assertEquals(listOf(bo), ids(mapOf("filter" to mapOf("group" to group.toString()))))
        // No match answers an empty list, not an error.
        assertEquals(emptyList<Any>(), ids(mapOf("filter" to mapOf("name" to "Zed"))))
        assertEquals(listOf(ann), ids(mapOf("account" to mapOf("type" to "com.test", "name" to "a"), "properties" to listOf("phone"))))
    }

    @Test
    fun getProfileReadsTheDeviceOwnersContact() {
        add(name("Ann", "Lee"))
        // Ordinary contacts do not count: with no profile raw contact the answer is null.
        assertNull(call("getProfile", emptyMap()))
        add(name("Me", "Myself"), phone("555-0000"), uri = Profile.CONTENT_RAW_CONTACTS_URI)
        @Suppress("UNCHECKED_CAST")
        val profile = call("getProfile", mapOf("properties" to listOf("name", "phone"))) as Map<String, Any?>
        assertEquals("Me Myself", profile["displayName"])
        assertEquals("555-0000", profile.first("phones")["number"])
    }
}
