package tasks

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import io.flutter.plugin.common.MethodCall
import ringtone.channel.PickRingtoneHandler
import ringtone.extras.ExtrasMap

/**
 * Launches the system ringtone picker for [type] under [requestCode], which the handler keeps to
 * match the picker's result.
 */
class PickRingtoneRunnable(
    private val activity: Activity,
    private val handler: PickRingtoneHandler,
    private val type: String,
    private val call: MethodCall,
    private val requestCode: Int,
) : Runnable {
    override fun run() {
        // Matched case-insensitively; any other value, empty included, opens the picker with
        // TYPE_ALL.
        val ringtoneType = when (type.lowercase()) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "notification" -> RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_ALL
        }
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        // Each value is put as a Boolean; a value of any other type throws ClassCastException
        // here.
        ExtrasMap().map.forEach { (key, value) -> intent.putExtra(key, value as Boolean) }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType)
        // The title extra is added only when the caller sent one.
        call.argument<String>("title")?.let { intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, it) }
        // Stored before the picker starts, so the result that comes back can be matched to this
        // code.
        handler.requestCode = requestCode
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, requestCode)
    }
}
