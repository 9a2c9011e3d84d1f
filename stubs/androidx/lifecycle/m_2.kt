// Stands for androidx.lifecycle's LifecycleEventObserver under its obfuscated name, whose one method
// is `a` here: a real Lifecycle dispatches its events to `a` through onStateChanged.
package androidx.lifecycle

interface m_2 : LifecycleEventObserver {
    fun a(source: n_2, event: h_2)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = a(source, event)
}
