package core

import android.database.Cursor

/** Reads a cursor's columns by name; a missing column or a null value reads as null. */
object CursorHelper {
    fun getString(cursor: Cursor, column: String): String? = cursor.getString(column)

    fun getLongOrNull(cursor: Cursor, column: String): Long? = cursor.getLongOrNull(column)

    /**
     * A missing column or a null value reads as 0.
     */
    fun getLong(cursor: Cursor, column: String): Long = getLongOrNull(cursor, column) ?: 0L
}

fun Cursor.getString(column: String): String? {
    val index = getColumnIndex(column)
    // getColumnIndex returns -1 for an unknown column, so the index is checked before the value is
    // read.
    return if (index < 0 || isNull(index)) null else getString(index)
}

fun Cursor.getLongOrNull(column: String): Long? {
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) null else getLong(index)
}

/** The block's value for each row, from the cursor's current position on. */
inline fun <T> Cursor.iterate(block: Cursor.() -> T): List<T> {
    val values = mutableListOf<T>()
    // Starts after the current row, and a fresh cursor begins before the first; the cursor is left
    // past the last row.
    while (moveToNext()) values.add(block())
    return values
}
