package app.lifecycle

import androidx.lifecycle.h_2
import androidx.lifecycle.i_2
import androidx.lifecycle.m_2
import androidx.lifecycle.n_2

class LifecycleCallbackObserver(val registry: ObserverRegistry, val state: i_2, val observer: LifecycleCallback) : m_2 {
    override fun a(source: n_2, event: h_2) {
        val runnable = registry.runnable
        val observers = registry.observers
        // 読み：状態の序数から開始イベントを選ぶ。
        val startEvent = when (state.ordinal) {
            // Ordinals outside 2 to 4 give no start event, so the observer is never added for
            // them.
            2 -> h_2.ON_CREATE
            3 -> h_2.ON_START
            4 -> h_2.ON_RESUME
            else -> null
        }
        // The start event adds the observer and runs the registry's runnable; the matching stop
        // event removes it and runs it again.
        if (event == startEvent) {
            observers += observer
            runnable.run()
        } else if (event == h_2.ON_DESTROY) {
            // ON_DESTROY always unregisters the observer from the registry, whatever the state.
            registry.remove(observer)
        } else {
            // 読み：状態の序数から終了イベントを選ぶ。
            val stopEvent = when (state.ordinal) {
                2 -> h_2.ON_DESTROY
                3 -> h_2.ON_STOP
                4 -> h_2.ON_PAUSE
                else -> null
            }
            if (event == stopEvent) {
                observers.remove(observer)
                runnable.run()
            }
        }
    }
}
