/*
 * Lists the visible groups that one contact belongs to. A first query reads group row ids from the
 * contact's group-membership data rows. A second query fetches those groups by id, with the same
 * auto-add, favorites, deleted and visibility filters, sorted by title. When the contact has no
 * membership rows, the second query is skipped and an empty list is sent. Groups are sent as maps
 * with no contact count.
 */
package app.groups

import android.content.Context
import android.provider.ContactsContract
import app.accounts.model.AccountInfo
import app.groups.model.Group
import core.BaseChannelHandler
import core.getString
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GroupsByContactHandler(
    context: Context,
    service: ExecutorService
) : BaseChannelHandler(context, service) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        // A missing contactId argument throws here.
        val contactId = call.argument<String>("contactId")!!
        val contentResolver = context.contentResolver

        // Query for group IDs (data1 contains the group row ID)
        val groupIds = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID),
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
            null
        ).use { cursor ->
            if (cursor == null) {
                emptyList<String>()
            } else if (!cursor.moveToFirst()) {
                emptyList<String>()
            } else {
                val ids = mutableListOf<String>()
                // A null group id becomes an empty string and is removed by the filter after the
                // query, so it never reaches the IN list.
                do {
                    ids.add(
                        cursor.getString(
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                        ) ?: ""
                    )
                } while (cursor.moveToNext())
                ids
            }
        }.filter { it.isNotEmpty() }

        // Query for groups with filtering - exclude system groups
        val groups = if (groupIds.isEmpty()) {
            emptyList<Group>()
        } else {
            // The selection has one "?" per id, so three ids give "_id IN (?,?,?)", bound to
            // groupIds in order; repeated ids still match each group row only once.
            val selection = "${ContactsContract.Groups._ID} IN (${groupIds.joinToString(",") { "?" }}) " +
                "AND ${ContactsContract.Groups.AUTO_ADD} = 0 " +
                "AND ${ContactsContract.Groups.FAVORITES} = 0 " +
                "AND ${ContactsContract.Groups.DELETED} = 0 " +
                "AND ${ContactsContract.Groups.GROUP_VISIBLE} = 1"

            // A group the contact belongs to is still left out here if it is a favorites,
            // auto-add, deleted or hidden group.
            contentResolver.query(
                ContactsContract.Groups.CONTENT_URI,
                arrayOf(
                    ContactsContract.Groups._ID,
                    ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.ACCOUNT_TYPE,
                    ContactsContract.Groups.ACCOUNT_NAME
                ),
                selection,
                groupIds.toTypedArray(),
                ContactsContract.Groups.TITLE
            ).use { cursor ->
                if (cursor == null) {
                    emptyList<Group>()
                } else if (!cursor.moveToFirst()) {
                    emptyList<Group>()
                } else {
                    val groupList = mutableListOf<Group>()
                    do {
                        // The contact count is always null here, because this handler reads no
                        // withContactCount argument.
                        groupList.add(
                            Group(
                                cursor.getString(ContactsContract.Groups._ID) ?: "",
                                cursor.getString(ContactsContract.Groups.TITLE) ?: "",
                                cursor.getString(ContactsContract.Groups.ACCOUNT_TYPE)?.let { type ->
                                    cursor.getString(ContactsContract.Groups.ACCOUNT_NAME)?.let { name ->
                                        AccountInfo(type, name)
                                    }
                                },
                                null
                            )
                        )
                    } while (cursor.moveToNext())
                    groupList
                }
            }
        }

        sendResult(result, groups.map { it.toMap() })
    }
}
