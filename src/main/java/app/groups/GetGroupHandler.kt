/*
 * Answers a channel call by looking up one contact group through the content resolver, optionally
 * with its contact count, and replies with the group's map, or null when the lookup returns null.
 */
package app.groups

import android.content.Context
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import base.argumentOrDefault

class GetGroupHandler(context: Context, executor: ExecutorService) : BaseChannelHandler(context, executor) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        // A missing groupId makes the !! throw before any lookup.
        val groupId = call.argument<String?>("groupId")!!
        val withContactCount = call.argumentOrDefault("withContactCount", false)
        val group = context.contentResolver.getGroup(groupId, withContactCount)
        success(result, group?.toMap())
    }
}
