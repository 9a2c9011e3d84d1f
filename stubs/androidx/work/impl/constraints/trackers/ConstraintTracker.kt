// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): a tracker of one
// constraint, as app.contacts2.ContactEventTask kind 6 calls it.
package androidx.work.impl.constraints.trackers

abstract class ConstraintTracker<T> {
    var state: T? = null

    /** Hears the tracked constraint's state. */
    fun interface Listener<T> {
        fun onConstraintChanged(state: T?)
    }

    companion object {
        /** Tells each listener of [listeners] the tracker's current state. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun notifyListeners(listeners: List<*>, tracker: ConstraintTracker<*>) {
            listeners.forEach { (it as Listener<Any?>).onConstraintChanged(tracker.state) }
        }
    }
}
