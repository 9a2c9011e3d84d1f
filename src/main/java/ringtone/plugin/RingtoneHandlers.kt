/*
 * Builds one handler per ringtone channel method and exposes them to MethodHandlerRegistry through
 * the handlers map, keyed by method name. pickHandler alone is public, giving outside access to
 * the instance that PickRingtoneHandler.onActivityResult needs, and play and stop share state
 * through one playHandler.
 */
package ringtone.plugin

import android.content.Context
import base.MethodHandlerRegistry
import ringtone.channel.DefaultUriHandler
import ringtone.channel.PickRingtoneHandler
import ringtone.channel.PlayRingtoneHandler
import ringtone.channel.RingtoneGetHandler
import ringtone.channel.RingtoneListHandler
import ringtone.channel.SetDefaultUriHandler
import ringtone.channel.StopRingtoneHandler
import java.util.concurrent.ExecutorService

class RingtoneHandlers(context: Context, service: ExecutorService) : MethodHandlerRegistry() {
    private val ringtoneGet = RingtoneGetHandler(context, service)
    private val ringtoneList = RingtoneListHandler(context, service)
    val pickHandler = PickRingtoneHandler(context, service)
    private val defaultUriHandler = DefaultUriHandler(context, service)
    private val setDefaultUriHandler = SetDefaultUriHandler(context, service)
    private val playHandler = PlayRingtoneHandler(context, service)
    /**
     * stopHandler receives the same playHandler instance registered under "play", which is what
     * lets a stop call reach the sound that is playing.
     */
    private val stopHandler = StopRingtoneHandler(context, service, playHandler)

    override val handlers = mapOf(
        "get" to ringtoneGet,
        "getAll" to ringtoneList,
        "pick" to pickHandler,
        "getDefaultUri" to defaultUriHandler,
        "setDefaultUri" to setDefaultUriHandler,
        "play" to playHandler,
        "stop" to stopHandler,
    )
}
