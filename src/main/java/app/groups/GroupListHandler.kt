/*
 * Answers a channel call with the contact groups read from the contacts provider, sorted by title.
 * An optional "accounts" argument becomes an OR of account type/name pairs. That filter is ANDed
 * with conditions that keep only visible groups that are not auto-add, favorites or deleted. Each
 * cursor row becomes a Group, with a contact count only when requested, and the list is sent back
 * as maps through sendResult.
 */
package app.groups

import android.content.Context
import android.provider.ContactsContract
import app.accounts.model.AccountInfo
import app.groups.model.Group
import base.argumentOrDefault
import core.BaseChannelHandler
import core.getString
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GroupListHandler(
    context: Context,
    service: ExecutorService
) : BaseChannelHandler(context, service) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        // Entries that are not maps, or that lack a non-empty name or type, are dropped without
        // error; if none are left the list is empty and no account filter is applied.
        val accountsArgument = call.argument<List<Any?>>("accounts")
            ?.filterIsInstance<Map<*, *>>()
            ?.mapNotNull { accountMap ->
                val name = accountMap["name"] as? String
                val type = accountMap["type"] as? String
                if (name.isNullOrEmpty() || type.isNullOrEmpty()) null else AccountInfo(type, name)
            }
        // When false, the count query for each row is skipped and the Group's count is null.
        val includeContactCount = call.argumentOrDefault("withContactCount", false)
        val contentResolver = context.contentResolver

        // Build selection - filter out auto_add=true groups
        val selectionParts = mutableListOf<String>()
        // Gets two values per account, type then name, in the same order as the placeholders built
        // below, so each pair binds to its own "?" marks.
        val selectionArgs = mutableListOf<String>()

        if (!accountsArgument.isNullOrEmpty()) {
            val selectionTerms = mutableListOf<String>()
            for (account in accountsArgument) {
                selectionTerms.add(
                    "(${ContactsContract.Groups.ACCOUNT_TYPE} = ? AND " +
                        "${ContactsContract.Groups.ACCOUNT_NAME} = ?)"
                )
                selectionArgs.add(account.type)
                selectionArgs.add(account.name)
            }
            // Two accounts give "((type = ? AND name = ?) OR (type = ? AND name = ?))" with four
            // args; the outer parentheses keep the OR from binding to the AND conditions added
            // after it.
            selectionParts.add("(${selectionTerms.joinToString(" OR ")})")
        }
        // Exclude auto_add=true, favorites=true, deleted=true
        selectionParts.add("${ContactsContract.Groups.AUTO_ADD} = 0")
        selectionParts.add("${ContactsContract.Groups.FAVORITES} = 0")
        selectionParts.add("${ContactsContract.Groups.DELETED} = 0")
        selectionParts.add("${ContactsContract.Groups.GROUP_VISIBLE} = 1")

        val selection = selectionParts.joinToString(" AND ")

        // A null cursor and a cursor with no rows both give an empty list, and use closes the
        // cursor in either case.
        val groups = contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
            ),
            selection,
            if (selectionArgs.isEmpty()) null else selectionArgs.toTypedArray(),
            ContactsContract.Groups.TITLE
        ).use { cursor ->
            if (cursor == null) {
                emptyList<Group>()
            } else if (!cursor.moveToFirst()) {
                emptyList<Group>()
            } else {
                val groupList = mutableListOf<Group>()
                do {
                    // The account is set only when both the type and name columns are non-null; a
                    // null id or title becomes an empty string, and the count lookup then also
                    // receives an empty id.
                    groupList.add(
                        Group(
                            cursor.getString(ContactsContract.Groups._ID) ?: "",
                            cursor.getString(ContactsContract.Groups.TITLE) ?: "",
                            cursor.getString(ContactsContract.Groups.ACCOUNT_TYPE)?.let { type ->
                                cursor.getString(ContactsContract.Groups.ACCOUNT_NAME)?.let { name ->
                                    AccountInfo(type, name)
                                }
                            },
                            if (!includeContactCount) null else contentResolver.getGroupCount(
                                cursor.getString(ContactsContract.Groups._ID) ?: ""
                            )
                        )
                    )
                } while (cursor.moveToNext())
                groupList
            }
        }

        sendResult(result, groups.map { it.toMap() })
    }
}
