/*
 * Reads the device SMS store through the Android content resolver and returns conversations and
 * messages as string-keyed maps. It also writes outgoing messages and their delivery status back
 * into the store. getConversations runs one query over the conversation list, then batched lookups
 * for recipient addresses and for each thread's newest message type, and joins the results in
 * memory. getMessages reads one thread in ascending date order and derives the incoming, draft and
 * delivery fields from each row's type and status. insertOutgoingSms stores a sent message with
 * pending status, and updateSmsStatus later finds that row by address, body, type and a time
 * window to change its status.
 */
package app.sms

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import com.moghalis.smsprovider.MainActivity

object SmsDataSource {
    /**
     * Conversation-level rows read by getConversations; each column it reads is looked up by name,
     * so any column the provider does not return falls back to a default.
     */
    private val conversationsUri = Uri.parse("content://mms-sms/conversations?simple=true")
    /**
     * Used only by the draft check in getConversations, which needs just the thread and the
     * message type of each SMS row.
     */
    private val threadTypeProjection = arrayOf("thread_id", "type")
    /**
     * Columns read per message by getMessages; each is still looked up by name and may be absent
     * from the cursor.
     */
    private val messageProjection = arrayOf(
        Telephony.Sms._ID,
        Telephony.Sms.THREAD_ID,
        Telephony.Sms.ADDRESS,
        Telephony.Sms.BODY,
        Telephony.Sms.DATE,
        Telephony.Sms.TYPE,
        Telephony.Sms.READ,
        Telephony.Sms.SEEN,
        Telephony.Sms.STATUS
    )
    /**
     * Maps the recipient ids from the conversation rows to their address strings.
     */
    private val canonicalAddressUri = Uri.parse("content://mms-sms/canonical-addresses")

    // Timestamps below 10^10 are taken to be in seconds and scaled to milliseconds.
    private fun normalizeToMillis(value: Long): Long =
        if (value >= 1L && value < 10_000_000_000L) value * 1000L else value

    /**
     * Returns one map per conversation, newest first, with keys threadId, address, snippet,
     * messageCount, unreadCount, lastMessageAtMillis and lastMessageIsDraft. This costs one
     * conversation query, plus one address query and one SMS query for each batch of up to 200
     * distinct ids.
     */
    fun getConversations(activity: MainActivity): List<Map<String, Any?>> {
        val projection = arrayOf(
            Telephony.Sms.Conversations._ID,
            Telephony.Sms.DATE,
            "message_count",
            "recipient_ids",
            Telephony.Sms.Conversations.SNIPPET,
            Telephony.Sms.READ
        )

        // Rows are gathered in the provider's DATE DESC order, and that order is kept through to
        // the returned list; a null cursor gives an empty list.
        val sorted = activity.contentResolver.query(
            conversationsUri,
            projection,
            null,
            null,
            "${Telephony.Sms.DATE} DESC"
        )?.use { cursor ->
            val rows = mutableListOf<ThreadSummaryRow>()
            // A column index of -1 means the column is missing, so each read below checks it
            // together with isNull before touching the cursor.
            val idCol = cursor.getColumnIndex(Telephony.Sms._ID)
            val dateCol = cursor.getColumnIndex(Telephony.Sms.DATE)
            val countCol = cursor.getColumnIndex("message_count")
            val recIdsCol = cursor.getColumnIndex("recipient_ids")
            val snippetCol = cursor.getColumnIndex(Telephony.Sms.Conversations.SNIPPET)
            val readCol = cursor.getColumnIndex(Telephony.Sms.READ)

            while (cursor.moveToNext()) {
                val threadId = if (idCol < 0 || cursor.isNull(idCol)) 0 else cursor.getInt(idCol)
                // Rows without a positive thread id are dropped, so every later lookup keys on a
                // real thread.
                if (threadId <= 0) {
                    continue
                }

                val lastMessageAtMillis = if (dateCol < 0 || cursor.isNull(dateCol)) {
                    null
                } else {
                    // A stored value of 5_000_000_000 is below 10^10 and becomes
                    // 5_000_000_000_000; values already in milliseconds pass through unchanged.
                    normalizeToMillis(cursor.getLong(dateCol))
                }

                // Only the first id in the recipient list is kept. For "12 34" the split yields
                // "12" and "34", and 12 is used. A blank or non-numeric value leaves recipientId
                // null, which later gives an empty address.
                val recipientId = if (recIdsCol < 0 || cursor.isNull(recIdsCol)) {
                    ""
                } else {
                    cursor.getString(recIdsCol) ?: ""
                }.split(' ', ',', ';')
                    .firstOrNull { it.isNotBlank() }
                    ?.trim()
                    ?.toLongOrNull()

                val snippet = if (snippetCol < 0 || cursor.isNull(snippetCol)) {
                    ""
                } else {
                    cursor.getString(snippetCol) ?: ""
                }.trim()

                val messageCount = if (countCol < 0 || cursor.isNull(countCol)) {
                    0
                } else {
                    cursor.getInt(countCol)
                }

                // This is a 0-or-1 flag taken from the row's read column, not a count of unread
                // messages. read = 0 gives 1; any other value, or a missing column, gives 0.
                val unreadCount = if (readCol < 0 || cursor.isNull(readCol)) {
                    0
                } else {
                    if (cursor.getInt(readCol) == 0) 1 else 0
                }

                rows.add(
                    ThreadSummaryRow(
                        threadId = threadId,
                        lastMessageAtMillis = lastMessageAtMillis,
                        recipientId = recipientId,
                        snippet = snippet,
                        messageCount = messageCount,
                        unreadCount = unreadCount
                    )
                )
            }
            rows
        } ?: emptyList()

        // Returning here skips the follow-up queries and also avoids building an IN () clause with
        // no placeholders.
        if (sorted.isEmpty()) {
            return emptyList()
        }

        val addressByRecipientId = mutableMapOf<Long, String>()
        // Ids are de-duplicated and sent 200 at a time as bound ? parameters, which keeps each
        // query's argument list bounded.
        sorted
            .mapNotNull { it.recipientId }
            .distinct()
            .chunked(200)
            .forEach { chunkIds ->
                val placeholders = chunkIds.joinToString(separator = ",") { "?" }
                val selection = "${Telephony.Sms._ID} IN ($placeholders)"
                val args = chunkIds.map { it.toString() }.toTypedArray()
                activity.contentResolver.query(
                    canonicalAddressUri,
                    arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS),
                    selection,
                    args,
                    null
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndex(Telephony.Sms._ID)
                    val addressCol = cursor.getColumnIndex(Telephony.Sms.ADDRESS)
                    while (cursor.moveToNext()) {
                        // Rows lacking either column are skipped, so their recipients resolve to
                        // an empty address below.
                        if (idCol < 0 || addressCol < 0 || cursor.isNull(idCol) || cursor.isNull(addressCol)) {
                            continue
                        }
                        val id = cursor.getLong(idCol)
                        val address = (cursor.getString(addressCol) ?: "").trim()
                        // A later row with the same id overwrites an earlier one.
                        addressByRecipientId[id] = address
                    }
                }
            }

        val draftThreadIds = mutableSetOf<Int>()
        // For each batch of threads, the newest SMS row decides whether the thread's last message
        // is a draft.
        sorted
            .map { it.threadId }
            .distinct()
            .chunked(200)
            .forEach { threadIds ->
                val placeholders = threadIds.joinToString(separator = ",") { "?" }
                val selection = "${Telephony.Sms.THREAD_ID} IN ($placeholders)"
                val args = threadIds.map { it.toString() }.toTypedArray()
                // This map is rebuilt for each batch. The thread ids are distinct across batches,
                // so resetting it loses nothing.
                val latestTypeByThread = mutableMapOf<Int, Int>()
                activity.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    threadTypeProjection,
                    selection,
                    args,
                    "${Telephony.Sms.DATE} DESC"
                )?.use { cursor ->
                    val threadCol = cursor.getColumnIndex(Telephony.Sms.THREAD_ID)
                    val typeCol = cursor.getColumnIndex(Telephony.Sms.TYPE)
                    // The query sorts by DATE DESC, so the first row seen for a thread is its
                    // newest, and containsKey keeps only that row.
                    while (cursor.moveToNext()) {
                        if (threadCol < 0 || typeCol < 0 || cursor.isNull(threadCol) || cursor.isNull(typeCol)) {
                            continue
                        }
                        val threadId = cursor.getInt(threadCol)
                        if (!latestTypeByThread.containsKey(threadId)) {
                            latestTypeByThread[threadId] = cursor.getInt(typeCol)
                        }
                    }
                }
                // Only threads whose newest row has the draft type are recorded. Threads with no
                // SMS rows in the result count as not draft.
                latestTypeByThread.forEach { (threadId, type) ->
                    if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                        draftThreadIds.add(threadId)
                    }
                }
            }

        // Output order matches the conversation query. A recipient missing from the address map
        // gives an empty address.
        val conversations = sorted.map { row ->
            val address = row.recipientId?.let { addressByRecipientId[it] } ?: ""
            val snippet = row.snippet

            mapOf(
                "threadId" to row.threadId,
                "address" to address,
                "snippet" to snippet,
                "messageCount" to row.messageCount,
                "unreadCount" to row.unreadCount,
                "lastMessageAtMillis" to row.lastMessageAtMillis,
                "lastMessageIsDraft" to draftThreadIds.contains(row.threadId)
            )
        }

        return conversations
    }

    /**
     * Returns the thread's SMS rows oldest first, as maps. When sinceMillis is set, only rows
     * whose stored DATE is at least that value are included.
     */
    fun getMessages(
        activity: MainActivity,
        threadId: Int,
        sinceMillis: Long?
    ): List<Map<String, Any?>> {
        // A non-positive id cannot match a real thread, so no query is made.
        if (threadId <= 0) {
            return emptyList()
        }

        // Values go in as bound arguments, so the selection text stays fixed for both cases.
        val selection = if (sinceMillis == null) {
            "${Telephony.Sms.THREAD_ID} = ?"
        } else {
            "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.DATE} >= ?"
        }
        val selectionArgs = if (sinceMillis == null) {
            arrayOf(threadId.toString())
        } else {
            arrayOf(threadId.toString(), sinceMillis.toString())
        }

        val sorted = activity.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            messageProjection,
            selection,
            selectionArgs,
            "${Telephony.Sms.DATE} ASC"
        )?.use { cursor ->
            val messages = mutableListOf<Map<String, Any?>>()
            val idCol = cursor.getColumnIndex(Telephony.Sms._ID)
            val threadCol = cursor.getColumnIndex(Telephony.Sms.THREAD_ID)
            val addressCol = cursor.getColumnIndex(Telephony.Sms.ADDRESS)
            val bodyCol = cursor.getColumnIndex(Telephony.Sms.BODY)
            val dateCol = cursor.getColumnIndex(Telephony.Sms.DATE)
            val typeCol = cursor.getColumnIndex(Telephony.Sms.TYPE)
            val readCol = cursor.getColumnIndex(Telephony.Sms.READ)
            val seenCol = cursor.getColumnIndex(Telephony.Sms.SEEN)
            val statusCol = cursor.getColumnIndex(Telephony.Sms.STATUS)

            while (cursor.moveToNext()) {
                // Falls back to the requested thread id when the column is absent.
                val resolvedThreadId = if (threadCol < 0 || cursor.isNull(threadCol)) {
                    threadId
                } else {
                    cursor.getInt(threadCol)
                }

                // A missing type becomes MESSAGE_TYPE_ALL. That is neither inbox nor draft, so
                // such a row is handled as outgoing below.
                val type = if (typeCol < 0 || cursor.isNull(typeCol)) {
                    Telephony.Sms.MESSAGE_TYPE_ALL
                } else {
                    cursor.getInt(typeCol)
                }

                val status = if (statusCol < 0 || cursor.isNull(statusCol)) {
                    null
                } else {
                    cursor.getInt(statusCol)
                }

                val timestamp = if (dateCol < 0 || cursor.isNull(dateCol)) {
                    null
                } else {
                    normalizeToMillis(cursor.getLong(dateCol))
                }

                // A missing id yields 0.
                val id = if (idCol < 0 || cursor.isNull(idCol)) 0 else cursor.getInt(idCol)

                val address = if (addressCol < 0 || cursor.isNull(addressCol)) {
                    ""
                } else {
                    (cursor.getString(addressCol) ?: "").trim()
                }

                val body = if (bodyCol < 0 || cursor.isNull(bodyCol)) {
                    ""
                } else {
                    (cursor.getString(bodyCol) ?: "").trim()
                }

                val isRead = if (readCol < 0 || cursor.isNull(readCol)) {
                    false
                } else {
                    cursor.getInt(readCol) != 0
                }

                val isSeen = if (seenCol < 0 || cursor.isNull(seenCol)) {
                    false
                } else {
                    cursor.getInt(seenCol) != 0
                }

                // Every type other than inbox and draft, such as sent, outbox, failed or queued,
                // counts as outgoing and gets a delivery state.
                val isOutgoingDeliveryMessage = type != Telephony.Sms.MESSAGE_TYPE_INBOX &&
                    type != Telephony.Sms.MESSAGE_TYPE_DRAFT
                val deliveryState = if (!isOutgoingDeliveryMessage) {
                    "none"
                } else {
                    // Any status other than the three known constants, including null, maps to
                    // "none". For example, a sent message stored with STATUS_PENDING reports
                    // "pending".
                    when (status) {
                        Telephony.Sms.STATUS_COMPLETE -> "complete"
                        Telephony.Sms.STATUS_PENDING -> "pending"
                        Telephony.Sms.STATUS_FAILED -> "failed"
                        else -> "none"
                    }
                }

                messages.add(
                    mapOf(
                        "id" to id,
                        "threadId" to resolvedThreadId,
                        "address" to address,
                        "body" to body,
                        "timestampMillis" to timestamp,
                        "isIncoming" to (type == Telephony.Sms.MESSAGE_TYPE_INBOX),
                        "isDraft" to (type == Telephony.Sms.MESSAGE_TYPE_DRAFT),
                        "isRead" to isRead,
                        "isSeen" to isSeen,
                        "deliveryState" to deliveryState
                    )
                )
            }
            messages
        } ?: emptyList()

        return sorted
    }

    /**
     * Stores a message in the sent box. A blank address or body after trimming, or any exception,
     * yields false.
     */
    fun insertOutgoingSms(context: Context, address: String, body: String, dateMillis: Long): Boolean {
        return try {
            val trimmedAddress = address.trim()
            val trimmedBody = body.trim()
            if (trimmedAddress.isEmpty() || trimmedBody.isEmpty()) {
                return false
            }

            // The message is stored as already read and seen, with pending status, so
            // updateSmsStatus can later move it to complete or failed. DATE and DATE_SENT share
            // dateMillis.
            val values = ContentValues().apply {
                put(Telephony.Sms.ADDRESS, trimmedAddress)
                put(Telephony.Sms.BODY, trimmedBody)
                put(Telephony.Sms.DATE, dateMillis)
                put(Telephony.Sms.DATE_SENT, dateMillis)
                put(Telephony.Sms.READ, 1)
                put(Telephony.Sms.SEEN, 1)
                put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
            }

            context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, values)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Sets the status of the sent message matching the trimmed address and body, the sent type and
     * a date near dateMillis. Returns true only when at least one row was updated.
     */
    fun updateSmsStatus(context: Context, address: String, body: String, dateMillis: Long, status: String): Boolean {
        return try {
            val trimmedAddress = address.trim()
            val trimmedBody = body.trim()
            val normalizedStatus = status.trim().lowercase()
            // The status is parsed case-insensitively before anything else, so an unknown word
            // such as "Delivered" returns false before the address and body are checked.
            val resolvedStatus = when (normalizedStatus) {
                "complete" -> Telephony.Sms.STATUS_COMPLETE
                "pending" -> Telephony.Sms.STATUS_PENDING
                "failed" -> Telephony.Sms.STATUS_FAILED
                else -> return false
            }

            if (trimmedAddress.isEmpty() || trimmedBody.isEmpty()) {
                return false
            }

            // The match accepts a DATE within five minutes either side. For example, dateMillis
            // 1_000_000 searches 700_000 to 1_300_000, bounds included.
            val toleranceWindowMs = 300_000L
            val fromTime = dateMillis - toleranceWindowMs
            val toTime = dateMillis + toleranceWindowMs

            // Address and body must equal the stored values exactly. This holds for rows written
            // by insertOutgoingSms, since it stores both trimmed.
            val selection =
                "${Telephony.Sms.ADDRESS} = ? AND ${Telephony.Sms.BODY} = ? AND ${Telephony.Sms.TYPE} = ? AND ${Telephony.Sms.DATE} >= ? AND ${Telephony.Sms.DATE} <= ?"
            val selectionArgs = arrayOf(
                trimmedAddress,
                trimmedBody,
                Telephony.Sms.MESSAGE_TYPE_SENT.toString(),
                fromTime.toString(),
                toTime.toString()
            )

            // Among several matches, the newest by DATE is chosen. A null cursor or no matching
            // row returns false.
            val messageId = context.contentResolver.query(
                Telephony.Sms.Sent.CONTENT_URI,
                arrayOf(Telephony.Sms._ID),
                selection,
                selectionArgs,
                "${Telephony.Sms.DATE} DESC"
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID))
                }
            } ?: return false

            // The update targets that single row by id rather than re-applying the selection.
            val uri = ContentUris.withAppendedId(
                Telephony.Sms.CONTENT_URI,
                messageId
            )
            val values = ContentValues().apply {
                put(Telephony.Sms.STATUS, resolvedStatus)
            }
            context.contentResolver.update(uri, values, null, null) > 0
        } catch (_: Exception) {
            false
        }
    }
}
