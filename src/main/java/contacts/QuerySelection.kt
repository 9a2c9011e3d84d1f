/*
 * Pairs a selection string with its optional, nullable array of arguments.
 */
package contacts

data class QuerySelection(val selection: String, val selectionArgs: Array<String>?)
