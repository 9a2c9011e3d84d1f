package app.lifecycle

/** A callback that an [ObserverRegistry] holds while its lifecycle is at the observer's state. */
interface LifecycleCallback
