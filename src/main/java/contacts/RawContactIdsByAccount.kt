/*
 * Narrows a list of contact IDs to the raw contacts owned by one account and collects the result
 * into a caller-supplied collection. The mode picks what is collected: 0 adds distinct contact IDs
 * to a LinkedHashSet<String>, and any other value adds raw contact _ids to an ArrayList<Long>.
 * Both branches build the same selection and return Unit, so callers read the outcome from targets
 * after the call.
 */
package contacts

import android.content.ContentResolver
import android.provider.ContactsContract
import app.accounts.model.AccountInfo
import core.CursorHelper

class RawContactIdsByAccount(
    val account: AccountInfo,
    val resolver: ContentResolver,
    val targets: java.util.AbstractCollection<*>,
    val mode: Int,
) : (Any) -> Any {

    /**
     * targets must match the mode's collection class or the cast throws ClassCastException, and
     * the input must be a List of contact ID strings.
     */
    override fun invoke(input: Any): Any { return when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val targetSet = targets as LinkedHashSet<String>
                @Suppress("UNCHECKED_CAST")
                val originalIds = input as List<String>
                val conditions = mutableListOf(
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?",
                    "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
                    "${ContactsContract.RawContacts.CONTACT_ID} IN (${originalIds.joinToString(",") { "?" }})"
                )
                // Argument order follows the placeholders: account type, account name, then one
                // argument per contact ID. For example, ids ["7","9"] give IN (?,?) with four
                // arguments in all.
                val args = mutableListOf(account.type, account.name)
                args.addAll(originalIds)
                val found = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                    conditions.joinToString(" AND "),
                    args.toTypedArray(),
                    null
                )?.use { c ->
                    buildList {
                        // An empty cursor skips the loop and yields an empty list, and a null
                        // cursor yields emptyList, so nothing is added in either case.
                        if (!c.moveToFirst()) return@buildList
                        do {
                            add(CursorHelper.getString(c, ContactsContract.RawContacts.CONTACT_ID))
                        } while (c.moveToNext())
                    }.filterNotNull().distinct()
                } ?: emptyList()
                // The set ignores IDs it already holds from earlier calls; distinct only removes
                // repeats within this one query.
                targetSet.addAll(found)
                Unit
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val targetList = targets as ArrayList<Long>
                @Suppress("UNCHECKED_CAST")
                val originalIds = input as List<String>
                val conditions = mutableListOf(
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?",
                    "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
                    "${ContactsContract.RawContacts.CONTACT_ID} IN (${originalIds.joinToString(",") { "?" }})"
                )
                val args = mutableListOf(account.type, account.name)
                args.addAll(originalIds)
                val found = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts._ID),
                    conditions.joinToString(" AND "),
                    args.toTypedArray(),
                    null
                )?.use { c ->
                    buildList {
                        if (!c.moveToFirst()) return@buildList
                        do {
                            // Null _ids are filtered out.
                            add(CursorHelper.getLongOrNull(c, ContactsContract.RawContacts._ID))
                        } while (c.moveToNext())
                    }.filterNotNull()
                } ?: emptyList()
                targetList.addAll(found)
                Unit
            }
        } }
}
