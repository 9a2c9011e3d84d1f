/*
 * Answers a channel call with the current default sound URI for one category, or null when the
 * platform returns none.
 */
package ringtone.channel

import android.content.Context
import android.media.RingtoneManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.BaseChannelHandler
import java.util.concurrent.ExecutorService

class DefaultUriHandler(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val type = call.argument<String>("type")!!.lowercase()
        // Case is ignored, so "Alarm" maps to TYPE_ALARM; any unmatched string falls back to
        // TYPE_ALL, and a missing type throws at the !! above.
        val ringtoneType = when (type) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "notification" -> RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_ALL
        }
        val uri = RingtoneManager.getDefaultUri(ringtoneType)
        success(result, uri?.toString())
    }
}
