/*
 * Renames a contact group by updating the title on the group's own row URI, and replies with an
 * error when no row changed or with null otherwise.
 */
package app.groups

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class RenameGroupHandler(context: Context, executor: ExecutorService) : BaseChannelHandler(context, executor) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        val groupId = call.argument<String?>("groupId")!!
        val name = call.argument<String?>("name")!!
        val values = ContentValues().apply {
            put(ContactsContract.Groups.TITLE, name)
        }
        val affected = context.contentResolver.update(
            Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId),
            values,
            null,
            null,
        )
        // Zero rows covers both an unknown id and an update that changed nothing; both give the
        // same failure and skip success.
        if (affected == 0) {
            fail(result, "Group not found or could not be updated")
            return
        }
        success(result, null)
    }
}
