package core

import base.MethodHandlerRegistry

/** The contacts plug-in's handlers of one channel, by method name: a handler registry. */
abstract class ChannelHandlerProvider : MethodHandlerRegistry() {
    abstract fun getHandlers(): Map<String, BaseChannelHandler>

    override val pages: Map<String, Any> get() = getHandlers()
}
