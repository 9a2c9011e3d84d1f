package contacts

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.RawContacts
import host.DartSide
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contacts plug-in's change events (channel "contacts/events") and its contact picker ("pick"). */
@RunWith(RobolectricTestRunner::class)
class ContactEventsTest {
    /**
     * A fresh DartSide for each test instance, so events and contacts from one test do not carry
     * over.
     */
    private val dart = DartSide()
    private val resolver get() = dart.activity.contentResolver

    /**
     * Fails on any error code, with the whole answer as the message; answers only the value.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) =
        dart.call("contacts", method, args).also { assertNull(it.toString(), it.errorCode) }.value

    /** A contact put in by another app; answers its id. */
    private fun add() = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!).toString()

    /** The events sent within 0.8 s (a burst ends 0.3 s after its last change), each as "type id, type id...". */
    private fun events(): List<String> {
        // The condition never holds, so this always runs the full 800 ms.
        dart.runUntil(800) { false }
        return dart.heard.map { heard ->
            val (channel, method, json) = heard.split(" ", limit = 3)
            // Every message heard must be a success on the events channel; any other message fails
            // the test.
            assertEquals("contacts/events success", "$channel $method")
            // The payload decodes to a JSON string, which is parsed again as the array of changes.
            val changes = JSONArray(DartSide.fromJson(json) as String)
            (0 until changes.length()).joinToString { changes.getJSONObject(it).run { "${getString("type")} ${getString("contactId")}" } }
        }.also { dart.heard.clear() }
    }

    @Test
    fun contactsWrittenThroughTheAppAreSentAsAddedUpdatedAndRemoved() {
        dart.call("contacts/events", "listen")
        val id = call("insert", mapOf("contact" to mapOf("name" to mapOf("first" to "Ann"))))
        assertEquals(listOf("added $id"), events())
        val ann = mapOf("id" to id, "name" to mapOf("first" to "Anna"), "metadata" to mapOf("properties" to listOf("name")))
        call("update", mapOf("contact" to ann))
        assertEquals(listOf("updated $id"), events())
        call("delete", mapOf("id" to id))
        assertEquals(listOf("removed $id"), events())
    }

    @Test
    fun aBurstIsOneEventAndNothingIsSentWithoutAChangeOrAfterCancel() {
        val ann = add()
        val bob = add()
        // Sent without waiting, so listen has to be set up while the plug-in's thread is still
        // busy.
        dart.send("contacts", "getAll") // still running on the plug-in's thread when listen comes
        dart.call("contacts/events", "listen")
        // One burst, from straight after listen, each change 0.1 s after the one before, 0.4 s in all: Ann made a
        // favorite (on her contact's own row, not a data row), Bob deleted, three contacts added.
        val annUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, ann.toLong())
        resolver.update(annUri, ContentValues().apply { put(Contacts.STARRED, 1) }, null, null)
        dart.runUntil(100) { false }
        resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, bob.toLong()), null, null)
        val added = List(3) { dart.runUntil(100) { false }; add() }
        // One event holds the whole burst: Ann's update, then the adds in insert order, then Bob's
        // removal, even though Bob was deleted before the adds.
        assertEquals(listOf("updated $ann, ${added.joinToString { "added $it" }}, removed $bob"), events())
        // A burst is sent only once; with no new change nothing more arrives.
        assertEquals(emptyList<String>(), events())
        dart.call("contacts/events", "cancel")
        add()
        // After cancel, a change by another app sends nothing.
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun pickAnswersThePickedIdNullWhenCancelledAndAnErrorWithoutActivity() {
        fun pick(resultCode: Int, data: Intent?): DartSide.Answer {
            val pending = dart.send("contacts", "pick")
            // Lets the plug-in start the picker before the started activity is looked up.
            dart.runMainThread()
            val started = shadowOf(dart.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, started.intent.action)
            shadowOf(dart.activity).receiveResult(started.intent, resultCode, data)
            dart.runUntil { pending.answer != null }
            return pending.answer!!
        }
        val picked = Intent().setData(Uri.parse("content://com.android.contacts/contacts/7"))
        // The answer is the last path segment of the picked contact's URI.
        assertEquals(DartSide.Answer("7"), pick(Activity.RESULT_OK, picked))
        assertEquals(DartSide.Answer(null), pick(Activity.RESULT_CANCELED, null))
        // Without an activity, pick answers an error code instead of starting a picker.
        dart.activity.flutterEngine!!.plugins.detachFromActivity()
        assertEquals("flutter_contacts_error", dart.call("contacts", "pick").errorCode)
    }
}
