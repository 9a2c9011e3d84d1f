/*
 * Supplies the channel handler map and chooses by variant which handler answers "get": 1 selects
 * ProfileGetHandler, and any other value selects ContactGetHandler.
 */
package provider

import android.content.Context
import contact.ContactGetHandler
import profile.ProfileGetHandler
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler
import core.ChannelHandlerProvider

class HandlerMapProvider(context: Context, executorService: ExecutorService, val variant: Int) :
    ChannelHandlerProvider() {

    /**
     * The map is built once at construction, so getHandlers returns the same handler instances on
     * each call.
     */
    val handlerMap: Map<String, BaseChannelHandler> = when (variant) {
        1 -> mapOf("get" to ProfileGetHandler(context, executorService))
        else -> mapOf("get" to ContactGetHandler(context, executorService))
    }

    override fun getHandlers(): Map<String, BaseChannelHandler> {
        return handlerMap
    }
}
