/*
 * Hands a pick request to PickRingtoneRunnable on the main thread and answers the call later from
 * an activity result. onMethodCall parks the Flutter result in pendingResult; the companion
 * onActivityResult matches the result by requestCode, clears pendingResult and replies with the
 * EXTRA_RINGTONE_PICKED_URI string or null.
 */
package ringtone.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.BaseChannelHandler
import tasks.PickRingtoneRunnable
import java.util.concurrent.ExecutorService

class PickRingtoneHandler(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    var pendingResult: MethodChannel.Result? = null
    var activityBinding: ActivityPluginBinding? = null
    var requestCode = 0

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Without an attached activity the call fails at once and pendingResult is left untouched.
        val activity = activityBinding?.activity ?: run {
            error(result, "No activity available")
            return
        }
        val type = call.argument<String>("type")!!
        pendingResult = result
        mainHandler.post(PickRingtoneRunnable(activity, this, type, call, 1))
    }

    companion object {
        // Returns true when the request code belongs to this handler's picker.
        fun onActivityResult(handler: PickRingtoneHandler, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode == handler.requestCode) {
                // A matching code with no pending result still counts as handled, so a repeated
                // delivery is consumed without a second reply.
                val result = handler.pendingResult ?: return true
                handler.pendingResult = null

                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
                    else
                        @Suppress("DEPRECATION") data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    handler.success(result, uri?.toString())
                } else {
                    // A cancelled pick or a result with no data replies with null rather than an
                    // error.
                    handler.success(result, null)
                }
                return true
            }
            return false
        }
    }
}
