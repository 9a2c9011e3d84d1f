// Stand-in for a data-store transform (package made up): makes the new data from the current one.
package functions

import kotlin.coroutines.Continuation

fun interface ContextOperation {
    fun invoke(data: Any?, continuation: Continuation<Any?>): Any?
}
