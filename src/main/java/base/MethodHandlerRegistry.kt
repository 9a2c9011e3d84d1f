package base

/** The handlers of a channel, by method name. */
abstract class MethodHandlerRegistry {
    /**
     * Keys are method names. Values are typed Any, so users must cast them to the handler type.
     */
    abstract val handlers: Map<String, Any>
}
