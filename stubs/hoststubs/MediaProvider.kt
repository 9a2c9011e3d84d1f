// Stand-in for Android's media provider, a host part that Robolectric lacks: the audio rows of the
// internal and external volumes, in SQLite, for RingtoneManager's cursor and RingtoneMetadata.
package hoststubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, title TEXT, title_key TEXT," +
                " artist TEXT, album TEXT, duration INTEGER, _display_name TEXT, _size INTEGER, date_added INTEGER," +
                " date_modified INTEGER, mime_type TEXT, is_ringtone INTEGER DEFAULT 0," +
                " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)"
        )
        return true
    }

    /** content://media/VOLUME/audio/media[/ID]: the rows of that volume, or the one row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val segments = uri.pathSegments
        var clause = "volume = ?"
        val bound = mutableListOf(segments[0])
        if (segments.size > 3) {
            clause += " AND _id = ?"
            bound.add(segments[3])
        }
        if (!selection.isNullOrBlank()) clause += " AND ($selection)"
        return clause to (bound + (args ?: emptyArray())).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query("audio", projection, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply {
            put("volume", uri.pathSegments[0])
            if (!containsKey("title_key")) put("title_key", getAsString("title")?.lowercase())
        }
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("audio", values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("audio", clause, args)
    }

    override fun getType(uri: Uri): String? = null
}
