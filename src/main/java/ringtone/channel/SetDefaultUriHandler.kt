/*
 * Sets the system default sound for a category to the URI given in the call, passing null when
 * ringtoneUri is absent.
 */
package ringtone.channel

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.BaseChannelHandler
import java.util.concurrent.ExecutorService

class SetDefaultUriHandler(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val type = call.argument<String>("type")!!.lowercase()
        // Unknown type strings map to TYPE_ALL, which goes straight to
        // setActualDefaultRingtoneUri; a missing type throws at the !! above.
        val ringtoneType = when (type) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "notification" -> RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_ALL
        }
        val uri = call.argument<String>("ringtoneUri")?.let { Uri.parse(it) }
        RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, uri)
        success(result, null)
    }
}
