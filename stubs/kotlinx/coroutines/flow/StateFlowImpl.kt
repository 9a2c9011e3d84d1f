// Stand-in for kotlinx.coroutines' Flow and its state flow (kotlinx-coroutines-core is not on the
// classpath): StateFlowImpl holds one value in a volatile field, read through the field updater STATE
// and replaced by compareAndSet; a null value is kept as NULL.
package kotlinx.coroutines.flow

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlinx.coroutines.flow.internal.NULL

interface Flow

class StateFlowImpl(initial: Any?) : Flow {
    @Volatile
    @JvmField
    var state: Any? = initial ?: NULL

    /**
     * Null is stored as given here; the library stores NULL.
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = STATE.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<StateFlowImpl, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(StateFlowImpl::class.java, Any::class.java, "state")
    }
}
