// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): a future that is set by
// hand, as app.contacts2.ContactEventTask kind 7 hands it on.
package androidx.work.impl.utils.futures

class SettableFuture<V> {
    var isDone = false
        private set

    /** Sets the value once (nothing here reads it); false when it was set before. */
    fun set(value: V?): Boolean {
        if (isDone) return false
        isDone = true
        return true
    }
}
