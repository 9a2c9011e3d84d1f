/*
 * Lists every sound RingtoneManager offers for one category as a list of
 * RingtoneMetadata.queryMetadata maps. Metadata lookup is off by default, so a plain call returns
 * maps holding only URIs.
 */
package ringtone.channel

import android.content.Context
import android.media.RingtoneManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.argumentOrDefault
import ringtone.query.RingtoneMetadata
import base.BaseChannelHandler
import java.util.concurrent.ExecutorService

class RingtoneListHandler(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val type = call.argument<String>("type")?.lowercase()
        // Unlike the default-URI calls, a missing type is allowed here and, like any unknown
        // string, lists TYPE_ALL.
        val ringtoneType = when (type) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "notification" -> RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_ALL
        }
        val withMetadata = call.argumentOrDefault("withMetadata", false)

        val ringtoneManager = RingtoneManager(context)
        ringtoneManager.setType(ringtoneType)

        val ringtones = mutableListOf<Any?>()
        // A null cursor yields an empty list; use closes the cursor after the loop.
        ringtoneManager.cursor?.use { cursor ->
            while (cursor.moveToNext()) {
                val uri = ringtoneManager.getRingtoneUri(cursor.position)
                // The title comes straight from the manager's cursor, while type and the other
                // fields cost extra MediaStore queries for each row.
                val title = if (withMetadata) cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) else null
                val ringtoneTypeStr = if (withMetadata) RingtoneMetadata.queryType(context, uri) else null
                ringtones.add(RingtoneMetadata.queryMetadata(context, uri, title, ringtoneTypeStr, withMetadata))
            }
        }
        success(result, ringtones)
    }
}
