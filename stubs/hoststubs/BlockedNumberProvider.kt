// Stand-in for Android's blocked-number provider (authority com.android.blockednumber, BlockedNumberContract), a host
// part that Robolectric lacks: the blocked numbers (original_number, e164_number) in SQLite, and the is_blocked and
// unblock calls that BlockedNumberContract.isBlocked and unblock make.
package hoststubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

/**
 * No caller check here, unlike Android's provider, which throws SecurityException to apps that are
 * not the system, the default dialer or the SMS app.
 */
class BlockedNumberProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_number TEXT NOT NULL, e164_number TEXT)",
        )
        return true
    }

    /** content://com.android.blockednumber/blocked[/ID]: all rows, or the one row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to args
        val clause = if (selection.isNullOrBlank()) "_id = ?" else "_id = ? AND ($selection)"
        return clause to arrayOf(id, *(args ?: emptyArray()))
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query("blocked", projection, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow("blocked", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("blocked", values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("blocked", clause, args)
    }

    /** A number matches a row by its original form, or by its E.164 form in the SIM's country. */
    private fun matching(number: String): Array<String> {
        val manager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = manager?.simCountryIso?.uppercase().orEmpty()
        return arrayOf(number, PhoneNumberUtils.formatNumberToE164(number, country) ?: number)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "is_blocked" -> Bundle().apply {
            val found = db.query("blocked", arrayOf("_id"), MATCH, matching(arg.orEmpty()), null, null, null).use { it.count }
            putBoolean("blocked", found > 0)
        }
        "unblock" -> Bundle().apply { putInt("num_deleted", db.delete("blocked", MATCH, matching(arg.orEmpty()))) }
        else -> super.call(method, arg, extras)
    }

    /**
     * Null here, whereas Android's provider answers the blocked-number MIME types.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        const val MATCH = "original_number = ? OR e164_number = ?"
    }
}
