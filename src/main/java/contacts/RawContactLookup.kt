/*
 * Resolves contact IDs to their raw contacts and records the findings in the shared idsByContact
 * map, keyed by contact ID. Mode 0 collects the accounts behind each contact into a set that is
 * created on demand. Any other mode appends raw contact _ids only to lists that already exist in
 * the map. Both return Unit and leave their result in the map.
 */
package contacts

import android.content.ContentResolver
import android.provider.ContactsContract
import app.accounts.model.AccountInfo
import core.CursorHelper

class RawContactLookup(
    val resolver: ContentResolver,
    val idsByContact: LinkedHashMap<String, out Any>,
    val mode: Int,
) : (Any) -> Any {

    override fun invoke(input: Any): Any { return when (mode) {
            // mode 0: account lookup
            0 -> {
                val idList: List<String> = input as List<String>
                resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(
                        ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.ACCOUNT_NAME
                    ),
                    "${ContactsContract.RawContacts.CONTACT_ID} IN (" +
                        idList.joinToString(",") { "?" } +
                        ") AND ${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NOT NULL" +
                        " AND ${ContactsContract.RawContacts.ACCOUNT_NAME} IS NOT NULL",
                    idList.toTypedArray(),
                    null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        do {
                            // A continue inside do-while jumps to the moveToNext condition, so a
                            // row without a contact ID is skipped rather than looped on.
                            val cid = CursorHelper.getString(c, ContactsContract.RawContacts.CONTACT_ID) ?: continue
                            val type = CursorHelper.getString(c, ContactsContract.RawContacts.ACCOUNT_TYPE)
                            val name = CursorHelper.getString(c, ContactsContract.RawContacts.ACCOUNT_NAME)
                            // The selection already drops null account columns; this check also
                            // drops empty strings.
                            if (!name.isNullOrEmpty() && !type.isNullOrEmpty()) {
                                // Map values must be MutableSet<AccountInfo> in this mode; a value
                                // of another type under the same key makes the cast throw.
                                val set = (idsByContact as LinkedHashMap<String, Any>).getOrPut(cid) { linkedSetOf<AccountInfo>() } as MutableSet<AccountInfo>
                                set.add(AccountInfo(type, name))
                            }
                        } while (c.moveToNext())
                    }
                }
                Unit
            }
            // other modes: raw contact ID lookup
            else -> {
                // Every non-zero mode takes this branch.
                val idList: List<String> = input as List<String>
                resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(
                        ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.RawContacts._ID
                    ),
                    "${ContactsContract.RawContacts.CONTACT_ID} IN (" +
                        idList.joinToString(",") { "?" } + ")",
                    idList.toTypedArray(),
                    null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        do {
                            val cid = CursorHelper.getString(c, ContactsContract.RawContacts.CONTACT_ID) ?: continue
                            val rawId = CursorHelper.getLongOrNull(c, ContactsContract.RawContacts._ID) ?: continue
                            // Contact IDs with no entry in the map are skipped, so the caller must
                            // pre-seed a MutableList<Long> for each contact it wants filled.
                            val existingIds = idsByContact[cid] as MutableList<Long>?
                            existingIds?.add(rawId)
                        } while (c.moveToNext())
                    }
                }
                Unit
            }
        } }
}
