// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): a future that is set by
// hand, as app.contacts2.ContactEventTask kind 7 hands it on.
package androidx.work.impl.utils.futures

class SettableFuture<V> {
    var isDone = false
        private set

    /** Marks the future done, once; the value is not kept, since nothing reads it. False when it was done before. */
    fun set(value: V?): Boolean {
        if (isDone) return false
        isDone = true
        return true
    }
}
