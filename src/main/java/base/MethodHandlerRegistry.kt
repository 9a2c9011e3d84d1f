package base

/** The handlers of a channel, by method name. */
abstract class MethodHandlerRegistry {
    abstract val pages: Map<String, Any>
}
