/*
 * Stops whatever PlayRingtoneHandler last started and clears its currentRingtone, so the handler
 * passed in must be the instance that serves play calls.
 */
package ringtone.channel

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.BaseChannelHandler
import java.util.concurrent.ExecutorService

class StopRingtoneHandler(context: Context, service: ExecutorService, val playHandler: PlayRingtoneHandler) : BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        playHandler.currentRingtone?.stop()
        playHandler.currentRingtone = null
        success(result, null)
    }
}
