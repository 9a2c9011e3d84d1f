/*
 * Plays the sound at a given URI and keeps it in currentRingtone, which StopRingtoneHandler reads
 * to stop playback.
 */
package ringtone.channel

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.BaseChannelHandler
import java.util.concurrent.ExecutorService

class PlayRingtoneHandler(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    var currentRingtone: Ringtone? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val uri = Uri.parse(call.argument<String>("ringtoneUri")!!)
        val ringtone = RingtoneManager.getRingtone(context, uri)
        // The previous sound is stopped only once the new one loads, so a URI that yields no
        // Ringtone leaves current playback running and answers with an error.
        if (ringtone != null) {
            currentRingtone?.stop()
            currentRingtone = ringtone
            ringtone.play()
            success(result, null)
        } else {
            error(result, "Failed to load ringtone")
        }
    }
}
