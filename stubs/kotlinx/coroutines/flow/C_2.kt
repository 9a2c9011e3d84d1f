// Stand-in for kotlinx.coroutines' Flow (h_2) and state flow (C_2) under shrunk names that no release
// has: C_2 holds one value in a volatile field, read through the field updater g and replaced by
// compare-and-set b; a null value is kept as r_2.a.
package kotlinx.coroutines.flow

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlinx.coroutines.flow.internal.r_2

interface h_2

class C_2(initial: Any?) : h_2 {
    @Volatile
    @JvmField
    var state: Any? = initial ?: r_2.a

    fun b(expect: Any?, update: Any?): Boolean = g.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val g: AtomicReferenceFieldUpdater<C_2, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(C_2::class.java, Any::class.java, "state")
    }
}
