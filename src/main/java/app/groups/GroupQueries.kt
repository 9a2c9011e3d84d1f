package app.groups

import android.content.ContentResolver
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.support.v4.media.session.ContactHandlerOperations
import app.accounts.model.AccountInfo
import app.groups.model.Group
import core.getString

/** The group with this id, with its contact count when [withCount]; null when there is none. */
fun ContentResolver.getGroup(groupId: String, withCount: Boolean): Group? = query(
    ContactsContract.Groups.CONTENT_URI,
    arrayOf(
        ContactsContract.Groups._ID,
        ContactsContract.Groups.TITLE,
        ContactsContract.Groups.ACCOUNT_TYPE,
        ContactsContract.Groups.ACCOUNT_NAME
    ),
    "${ContactsContract.Groups._ID} = ?",
    arrayOf(groupId),
    null
)?.use { cursor ->
    if (!cursor.moveToFirst()) return@use null
    // A missing group or a null cursor gives null. A null title becomes "". The account is set
    // only when both type and name exist. The count costs a second query and counts each contact
    // once, even with several membership rows.
    Group(
        cursor.getString(ContactsContract.Groups._ID),
        cursor.getString(ContactsContract.Groups.TITLE) ?: "",
        cursor.getString(ContactsContract.Groups.ACCOUNT_TYPE)?.let { type ->
            cursor.getString(ContactsContract.Groups.ACCOUNT_NAME)?.let { name -> AccountInfo(type, name) }
        },
        if (withCount) getGroupCount(groupId) else null
    )
}

/** The number of contacts with a membership row in this group. */
fun ContentResolver.getGroupCount(groupId: String): Int = ContactHandlerOperations.distinctValues(
    this,
    ContactsContract.Data.CONTENT_URI,
    ContactsContract.Data.CONTACT_ID,
    arrayOf(ContactsContract.Data.CONTACT_ID),
    "${ContactsContract.Data.MIMETYPE} = ? AND ${GroupMembership.GROUP_ROW_ID} = ?",
    arrayOf(GroupMembership.CONTENT_ITEM_TYPE, groupId),
).size
