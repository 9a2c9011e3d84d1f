// Stand-in for Android's telephony provider, a host part that Robolectric lacks: the "sms" authority
// (content://sms and its boxes) and the "mms-sms" one (conversations, canonical-addresses) over one
// SQLite database. A message goes into the thread of its address, created on first use, as Android does.
package hoststubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class TelephonyProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val boxes = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)")
        db.execSQL(
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0," +
                " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1)"
        )
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER," +
                " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1," +
                " type INTEGER, body TEXT)"
        )
        return true
    }

    /** content://sms[/BOX][/ID]: the messages of that box, or the one message. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val clauses = mutableListOf<String>()
        val bound = mutableListOf<String>()
        for (segment in uri.pathSegments) {
            val type = boxes[segment]
            if (type != null) {
                clauses.add("type = ?")
                bound.add(type.toString())
            } else if (segment.all(Char::isDigit)) {
                clauses.add("_id = ?")
                bound.add(segment)
            } else {
                throw IllegalArgumentException("Unknown URI $uri")
            }
        }
        if (!selection.isNullOrBlank()) clauses.add("($selection)")
        return clauses.joinToString(" AND ").ifEmpty { null } to (bound + (args ?: emptyArray())).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri.authority == "sms") {
            val (clause, args) = where(uri, selection, selectionArgs)
            return db.query("sms", projection, clause, args, null, null, sortOrder)
        }
        val table = when (uri.pathSegments.firstOrNull()) {
            "conversations" -> "threads"
            "canonical-addresses" -> "canonical_addresses"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply {
            uri.lastPathSegment?.let(boxes::get)?.let { put("type", it) }
            if (!containsKey("date")) put("date", System.currentTimeMillis())
            if (!containsKey("thread_id")) put("thread_id", threadOf(getAsString("address") ?: ""))
        }
        val id = db.insert("sms", null, row)
        refreshThreads()
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("sms", values, clause, args).also { refreshThreads() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("sms", clause, args).also { refreshThreads() }
    }

    override fun getType(uri: Uri): String? = null

    /** The thread of one address: its canonical address id is the thread's recipient_ids. */
    private fun threadOf(address: String): Long = idOf("threads", "recipient_ids", idOf("canonical_addresses", "address", address).toString())

    private fun idOf(table: String, column: String, value: String): Long {
        db.query(table, arrayOf("_id"), "$column = ?", arrayOf(value), null, null, null).use { if (it.moveToFirst()) return it.getLong(0) }
        return db.insert(table, null, ContentValues().apply { put(column, value) })
    }

    /** Each thread's date, snippet and read flag follow its newest message; drafts are not counted. */
    private fun refreshThreads() = db.execSQL(
        "UPDATE threads SET date = COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), 0)," +
            " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type != 3)," +
            " snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC, _id DESC LIMIT 1)," +
            " read = NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = threads._id AND read = 0)"
    )
}
