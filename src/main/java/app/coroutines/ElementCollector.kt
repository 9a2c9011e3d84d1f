package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// Stores each visited element at the next free slot of [elements].
class ElementCollector(
    val elements: Array<CoroutineContext?>,
    val index: Ref.IntRef
) : (Unit, CoroutineContext.Element) -> Unit {
    /**
     * Post-increment writes the current slot, then advances the shared counter for the next call.
     */
    override fun invoke(unit: Unit, element: CoroutineContext.Element) {
        elements[index.element++] = element
    }
}
