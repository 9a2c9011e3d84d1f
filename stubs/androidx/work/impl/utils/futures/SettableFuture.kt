// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): a future that is set by
// hand, as app.contacts2.ContactEventTask kind 7 hands it on.
package androidx.work.impl.utils.futures

class SettableFuture<V> {
    var value: V? = null
        private set
    var isDone = false
        private set

    /** Sets the value once; false when it was set before. */
    fun set(value: V?): Boolean {
        if (isDone) return false
        this.value = value
        isDone = true
        return true
    }
}
