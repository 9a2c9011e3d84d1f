package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test

class LifecycleCallbackObserverTest {
    private val owner = object : LifecycleOwner {
        // Throws if read, so nothing under test may ask the owner for its lifecycle.
        override val lifecycle: Lifecycle get() = error("not read")
    }
    private val callback = object : LifecycleCallback {}

    @Test
    fun startEventAddsStopEventRemovesDestroyUnregisters() {
        for (state in listOf(State.CREATED, State.STARTED, State.RESUMED)) {
            var runs = 0
            val registry = ObserverRegistry { runs++ }
            // createUnsafe skips the main-thread checks, so the test can set states directly.
            val lifecycle = LifecycleRegistry.createUnsafe(owner)
            lifecycle.addObserver(LifecycleCallbackObserver(registry, state, callback))
            // One state below the target: the start event has not fired, so nothing runs yet.
            lifecycle.currentState = State.values()[state.ordinal - 1]
            assertEquals(0, runs)
            // Reaching the target state fires its start event, which adds the callback and runs
            // the registry's action once.
            lifecycle.currentState = state
            assertEquals(listOf(callback), registry.observers)
            assertEquals(1, runs)
            // CREATED's stop event is ON_DESTROY, which unregisters through the registry.
            lifecycle.currentState = if (state == State.CREATED) State.DESTROYED else State.CREATED
            assertEquals(emptyList<LifecycleCallback>(), registry.observers)
            // Removal runs the registry's action a second time.
            assertEquals(2, runs)
        }
    }
}
