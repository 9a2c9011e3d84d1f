package app.sms

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SMS channel that MainActivity opens, driven as the Dart side drives it. */
@RunWith(RobolectricTestRunner::class)
class SmsChannelTest {
    /**
     * Over 160 characters, so it is sent in several parts.
     */
    private val long = "This message is long enough to need more than one part, since one SMS part holds at most " +
        "one hundred and sixty characters of the GSM alphabet, and this one goes on past that."

    /**
     * The value that a call on the "sms" channel succeeds with.
     */
    private fun DartSide.sms(method: String, arguments: Any? = null) = call("sms", method, arguments).value

    private fun DartSide.put(box: String, address: String, body: String, date: Long, status: Int? = null) {
        activity.contentResolver.insert(Uri.parse("content://sms/$box"), ContentValues().apply {
            put("address", address)
            put("body", body)
            put("date", date)
            status?.let { put("status", it) }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun DartSide.messages(arguments: Map<String, Any>) = sms("getMessages", arguments) as List<Map<String, Any?>>

    /** The status of each smsSendStatus call heard since the last look, with its request id. */
    private fun DartSide.statuses(): List<String> {
        // Runs posted work first, so status calls made from the main thread are heard.
        runMainThread()
        return heard.map { DartSide.fromJson(it.substringAfter("sms smsSendStatus ")) as Map<*, *> }
            .map { "${it["requestId"]} ${it["status"]}" }.also { heard.clear() }
    }

    @Test
    fun conversationsNewestFirstWithAddressSnippetCountsAndDraftFlag() {
        val dart = DartSide()
        dart.put("inbox", "+15550001", "Hello", 1_700_000_000_000)
        dart.put("draft", "+15550001", "Half-written", 1_700_000_100_000)
        dart.put("inbox", "+15550002", "Old", 1_600_000_000) // seconds
        dart.put("sent", "+15550003", "Newest", 1_800_000_000_000)
        @Suppress("UNCHECKED_CAST")
        val rows = dart.sms("getConversations") as List<Map<String, Any?>>
        // Conversations are ordered by their newest message, newest first.
        assertEquals(listOf("+15550003", "+15550001", "+15550002"), rows.map { it["address"] })
        // The draft is the newest row, so it gives the snippet and the date. Both counts are 1,
        // from the inbox message alone.
        assertEquals(
            mapOf(
                "threadId" to 1, "address" to "+15550001", "snippet" to "Half-written", "messageCount" to 1,
                "unreadCount" to 1, "lastMessageAtMillis" to 1_700_000_100_000L, "lastMessageIsDraft" to true,
            ),
            rows[1],
        )
        // 1_600_000_000 seconds becomes 1_600_000_000_000 ms.
        assertEquals(1_600_000_000_000L, rows[2]["lastMessageAtMillis"])
        assertEquals(false, rows[2]["lastMessageIsDraft"])
    }

    @Test
    fun messagesOldestFirstFromSinceWithFlagsAndDeliveryState() {
        val dart = DartSide()
        dart.put("sent", "+15550001", "Pending", 1_700_000_001_000, status = Telephony.Sms.STATUS_PENDING)
        dart.put("inbox", "+15550001", "In", 1_700_000_000_000)
        dart.put("sent", "+15550001", "Failed", 1_700_000_002_000, status = Telephony.Sms.STATUS_FAILED)
        dart.put("draft", "+15550001", "Draft", 1_700_000_003_000)
        val all = dart.messages(mapOf("threadId" to 1))
        // Messages come oldest first by date, whatever order they were written in.
        assertEquals(listOf("In", "Pending", "Failed", "Draft"), all.map { it["body"] })
        assertEquals(listOf(true, false, false, false), all.map { it["isIncoming"] })
        assertEquals(listOf(false, false, false, true), all.map { it["isDraft"] })
        // deliveryState comes from the status column; rows without a status give "none".
        assertEquals(listOf("none", "pending", "failed", "none"), all.map { it["deliveryState"] })
        // sinceMillis is inclusive: the message at exactly that time is returned.
        val since = dart.messages(mapOf("threadId" to 1, "sinceMillis" to 1_700_000_002_000L))
        assertEquals(listOf("Failed", "Draft"), since.map { it["body"] })
        // A thread id with no messages gives an empty list.
        assertEquals(emptyList<Any>(), dart.messages(mapOf("threadId" to 0)))
    }

    @Test
    fun insertOutgoingThenUpdateItsStatus() {
        val dart = DartSide()
        val sent = mapOf("address" to " +15550001 ", "body" to "On my way ", "dateMillis" to 1_700_000_000_000L)
        assertEquals(true, dart.sms("insertOutgoingSms", sent))
        // An inserted outgoing message starts as pending.
        assertEquals("pending", dart.messages(mapOf("threadId" to 1)).single()["deliveryState"])
        // The row is found by address, body and a date within five minutes of the one given.
        val later = sent + ("dateMillis" to 1_700_000_120_000L)
        // The status name matches regardless of case. 120_000 ms is two minutes later, inside the
        // window.
        assertEquals(true, dart.sms("updateSmsStatus", later + ("status" to "Complete")))
        assertEquals("complete", dart.messages(mapOf("threadId" to 1)).single()["deliveryState"])
        // An unknown status name updates nothing and answers false.
        assertEquals(false, dart.sms("updateSmsStatus", later + ("status" to "lost")))
        // 400_000 ms is 6 minutes 40 seconds later, outside the five-minute window.
        assertEquals(false, dart.sms("updateSmsStatus", sent + mapOf("dateMillis" to 1_700_000_400_000L, "status" to "failed")))
    }

    @Test
    fun sendOnePartOrSeveral() {
        val dart = DartSide()
        // The message is trimmed before sending.
        assertEquals(true, dart.sms("sendSms", mapOf("phone" to "+15550001", "message" to " See you ")))
        assertEquals("See you", dart.sms.lastSentTextMessageParams.text)
        assertEquals(true, dart.sms("sendSms", mapOf("phone" to "+15550001", "message" to long)))
        // The parts joined back together give the whole message.
        assertEquals(long, dart.sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        // A blank phone number is refused without sending.
        assertEquals(false, dart.sms("sendSms", mapOf("phone" to " ", "message" to "Nobody")))
    }

    @Test
    fun trackedSendReportsSentDeliveredAndFailed() {
        val dart = DartSide()
        val now = System.currentTimeMillis()
        dart.sms("insertOutgoingSms", mapOf("address" to "+15550001", "body" to long, "dateMillis" to now))
        assertEquals(true, dart.sms("sendTrackedSms", mapOf("requestId" to "r1", "phone" to "+15550001", "message" to long)))
        val parts = dart.sms.lastSentMultipartTextMessageParams
        val app = dart.activity.application
        // "sent" is reported once, after every part's sent intent has come back OK.
        parts.sentIntents[0].send(app, Activity.RESULT_OK, null)
        assertEquals(emptyList<String>(), dart.statuses())
        parts.sentIntents[1].send(app, Activity.RESULT_OK, null)
        assertEquals(listOf("r1 sent"), dart.statuses())
        // Delivery is likewise reported once for all parts.
        parts.deliveryIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
        assertEquals(listOf("r1 delivered"), dart.statuses())
        // Delivery marks the message written before the send.
        assertEquals("complete", dart.messages(mapOf("threadId" to 1)).single()["deliveryState"])

        assertEquals(true, dart.sms("sendTrackedSms", mapOf("requestId" to "r2", "phone" to "+15550002", "message" to "Lost")))
        // Any result code but RESULT_OK reports the send as failed.
        dart.sms.lastSentTextMessageParams.sentIntent.send(app, 1, null)
        assertEquals(listOf("r2 failed"), dart.statuses())
        // A blank message is refused.
        assertEquals(false, dart.sms("sendTrackedSms", mapOf("requestId" to "r3", "phone" to "+15550002", "message" to " ")))
    }

    @Test
    fun composeIntentOfTheStartAndOfANewIntent() {
        val start = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550001;+15550002?body=Are%20you%20there"))
        // Recipients from the URI and from the address extra are merged, with the shared one kept
        // once. The URI body is decoded.
        val dart = DartSide(start.putExtra("address", "+15550002, +15550003"))
        assertEquals(
            mapOf("action" to Intent.ACTION_SENDTO, "address" to "+15550001, +15550002, +15550003", "body" to "Are you there"),
            dart.sms("parseSmsIntent"),
        )
        // A new intent replaces the start intent, and sms_body supplies the body.
        dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("sms:+15550004")).putExtra("sms_body", "Hi"))
        assertEquals(mapOf("action" to Intent.ACTION_VIEW, "address" to "+15550004", "body" to "Hi"), dart.sms("parseSmsIntent"))
        dart.controller.newIntent(Intent(Intent.ACTION_MAIN, Uri.parse("sms:+15550004")))
        // ACTION_MAIN is not parsed, even with an sms: URI.
        assertNull(dart.sms("parseSmsIntent"))
    }

    @Test
    fun missingArgumentAnswersAnErrorAndTheChannelGoesOn() {
        val dart = DartSide()
        // A missing threadId answers the "error" code.
        assertEquals("error", dart.call("sms", "getMessages", emptyMap<String, Any>()).errorCode)
        assertTrue(dart.call("sms", "nothing").notImplemented)
        // The channel still answers after the error.
        assertEquals(emptyList<Any>(), dart.sms("getConversations"))
    }
}
