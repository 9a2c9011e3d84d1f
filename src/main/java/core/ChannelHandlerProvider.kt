package core

/** The contacts plug-in's handlers of one channel, by method name. */
abstract class ChannelHandlerProvider {
    /**
     * Keys are the method names of incoming calls.
     */
    abstract fun getHandlers(): Map<String, BaseChannelHandler>
}
