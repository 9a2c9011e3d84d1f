/*
 * Adds contacts to a group by inserting group-membership data rows for each of their raw contacts
 * in the group's account. The group is looked up first to get that account. All inserts are built
 * before any is applied, so a contact with no matching raw contact stops the call before anything
 * is written. Inserts are applied in batches of 200, and an empty contact list skips all work but
 * still sends a null result.
 */
package app.groups

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import contacts.queryRawContactIdsByContact
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GroupMembershipAdder(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        // A missing groupId or contactIds argument throws here; entries in contactIds that are not
        // strings are dropped.
        val groupId = call.argument<String>("groupId")!!
        val contactIds = call.argument<Iterable<*>>("contactIds")!!.mapNotNull { it as? String }
        val contentResolver = context.contentResolver

        if (contactIds.isNotEmpty()) {
            val group = contentResolver.getGroup(groupId, false) ?: error("Group not found: $groupId")
            val groupAccount = group.account ?: error("Group has no account: $groupId")

            val operations = mutableListOf<ContentProviderOperation>()
            for (contactId in contactIds) {
                // Only raw contacts under the group's account are returned, so every inserted
                // membership row sits in the same account as the group.
                val rawContactIds = queryRawContactIdsByContact(contentResolver, contactId, groupAccount)

                if (rawContactIds.isEmpty()) {
                    error("No raw contacts found for contact: $contactId matching group account: ${groupAccount.type}/${groupAccount.name}")
                }

                for (rawContactId in rawContactIds) {
                    val operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(GroupMembership.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true)
                        .build()
                    operations.add(operation)
                }
            }

            try {
                if (operations.isNotEmpty()) {
                    // Each chunk is its own applyBatch, so 450 inserts run as 200, 200 and 50, and
                    // a failure in a later chunk leaves the earlier chunks applied.
                    operations.chunked(200).forEach { batch ->
                        contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
                    }
                }
            } catch (e: android.content.OperationApplicationException) {
                // The provider's failure is rethrown as IllegalStateException with the original as
                // cause; other exceptions pass through unchanged.
                throw IllegalStateException("Failed to add contacts to group: ${e.message}", e)
            }
        }

        sendResult(result, null)
    }
}
