/*
 * Removes contacts from one group by deleting their group-membership data rows, matched on
 * membership mime type, group row id and contact id, then replies with null.
 */
package app.groups

import android.content.Context
import android.provider.ContactsContract
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class RemoveContactsHandler(context: Context, executor: ExecutorService) : BaseChannelHandler(context, executor) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        val groupId = call.argument<String?>("groupId")!!
        // Entries of contactIds that are not strings are dropped without error.
        val contactIds = call.argument<Iterable<*>>("contactIds")!!.filterIsInstance<String>()
        val resolver = context.contentResolver
        // One ? per id, so each id is bound as an argument; e.g. three ids give "?,?,?" and five
        // arguments in all, in selection order: mime type, group id, then the ids.
        val placeholders = contactIds.joinToString(",") { "?" }
        resolver.delete(
            ContactsContract.Data.CONTENT_URI,
            "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} = ? AND ${ContactsContract.Data.CONTACT_ID} IN ($placeholders)",
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId) + contactIds,
        )
        success(result, null)
    }
}
