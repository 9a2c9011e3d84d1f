package app.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/** The callbacks now active; [runnable] runs each time they change. */
class ObserverRegistry(val runnable: Runnable) {
    /**
     * Copy-on-write, so iterating the list while observers are removed never throws.
     */
    val observers: MutableList<LifecycleCallback> = CopyOnWriteArrayList()

    /** Unregisters [observer] and runs [runnable]. */
    fun remove(observer: LifecycleCallback) {
        observers.remove(observer)
        // This runs even when the observer was not registered.
        runnable.run()
    }
}
