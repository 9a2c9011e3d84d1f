package app.coroutines

import contacts.ElementFolder
import kotlin.coroutines.CoroutineContext

/** A context of [element] added on top of the [rest], as contexts are added together. */
class CombinedContext(
    private val element: CoroutineContext.Element,
    private val rest: CoroutineContext
) : CoroutineContext {
    /**
     * The element wins over rest for the same key.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = element[key] ?: rest[key]

    /**
     * Rest is folded first and then the element, which keeps the order the elements were added in.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(rest.fold(initial, operation), element)

    override fun plus(context: CoroutineContext): CoroutineContext =
        context.fold(this as CoroutineContext) { acc, next -> ElementFolder(10)(acc, next) as CoroutineContext }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // This drops the element and returns rest unchanged.
        if (element[key] != null) return rest
        val left = rest.minusKey(key)
        return when {
            // When nothing was removed, the same instance is returned, so callers can compare by
            // identity.
            left === rest -> this
            // When only the element remains, it is returned alone instead of being paired with an
            // empty context.
            left === EmptyCoroutineContext || left === kotlin.coroutines.EmptyCoroutineContext -> element
            else -> CombinedContext(element, left)
        }
    }

    override fun toString(): String = "[" + fold("") { acc, e -> ElementFolder(9)(acc, e) as String } + "]"
}
