/*
 * Answers a channel call with the metadata map for one sound URI, built by
 * RingtoneMetadata.queryMetadata.
 */
package ringtone.channel

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import base.argumentOrDefault
import ringtone.query.RingtoneMetadata
import base.BaseChannelHandler
import java.util.concurrent.ExecutorService

class RingtoneGetHandler(context: Context, service: ExecutorService) : BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val uri = Uri.parse(call.argument<String>("ringtoneUri")!!)
        // withMetadata defaults to true here, unlike the list call; when false no title or type is
        // looked up and the reply holds only the uri key.
        val withMetadata = call.argumentOrDefault("withMetadata", true)
        val title = if (withMetadata) RingtoneManager.getRingtone(context, uri)?.getTitle(context) else null
        val type = if (withMetadata) RingtoneMetadata.queryType(context, uri) else null
        success(result, RingtoneMetadata.queryMetadata(context, uri, title, type, withMetadata))
    }
}
