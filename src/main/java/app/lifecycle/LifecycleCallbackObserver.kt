/*
 * Keeps one callback in a registry's observer list while a lifecycle owner is at or past a target
 * state. The start event for that state adds the callback and reruns the registry's runnable, the
 * matching stop event removes it and reruns the runnable, and ON_DESTROY hands removal to
 * registry.remove.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleCallbackObserver(val registry: ObserverRegistry, val state: Lifecycle.State, val observer: LifecycleCallback) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val runnable = registry.runnable
        val observers = registry.observers
        val startEvent = when (state) {
            // Other states give no start event, so the observer is never added for them.
            Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
            Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
            Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
            else -> null
        }
        if (event == startEvent) {
            observers += observer
            runnable.run()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            registry.remove(observer)
        } else {
            // E.g. for STARTED, ON_START adds and runs, ON_STOP removes and runs, and ON_RESUME or
            // ON_PAUSE change nothing.
            val stopEvent = when (state) {
                Lifecycle.State.CREATED -> Lifecycle.Event.ON_DESTROY
                Lifecycle.State.STARTED -> Lifecycle.Event.ON_STOP
                Lifecycle.State.RESUMED -> Lifecycle.Event.ON_PAUSE
                else -> null
            }
            if (event == stopEvent) {
                observers.remove(observer)
                runnable.run()
            }
        }
    }
}
