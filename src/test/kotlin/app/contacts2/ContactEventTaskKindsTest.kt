package app.contacts2

import android.graphics.Typeface
import com.google.common.util.concurrent.Futures
import androidx.room.TransactionExecutor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker
import events.EventSinkHolder
import fonts.FontCallback
import id.flutter.flutter_background_service.BackgroundService
import io.flutter.plugin.common.EventChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactEventTaskKindsTest {
    /**
     * Builds one task of the given kind and runs it on the test thread.
     */
    private fun run(target: Any, kind: Int, argument: Any) = ContactEventTask(target, kind, argument).run()

    @Test
    fun kindThreeRunsTheTaskThenTheNextOneEvenWhenItFails() {
        val ran = mutableListOf<String>()
        // The executor already holds "next", so a kind 3 run should be followed by it.
        val executor = TransactionExecutor().apply { tasks.add(Runnable { ran += "next" }) }
        run(Runnable { ran += "task" }, 3, executor)
        executor.tasks.add(Runnable { ran += "after failure" })
        // The failure is swallowed here; the queued task must still run afterwards.
        runCatching { run(Runnable { error("boom") }, 3, executor) }
        // The task runs before whatever the executor queued next.
        assertEquals(listOf("task", "next", "after failure"), ran)
    }

    @Test
    fun kindsFourToTenReachWhatTheyCall() {
        // Kinds 4 and 10 are both checked to hand over this same future.
        val future = Futures.immediateFuture("done")
        val wrapper = WorkerWrapper().also { run(it, 4, future) }
        assertSame(future, wrapper.future)
        val token = StartStopToken()
        val limiter = TimeLimiter().also { run(it, 5, token) }
        assertEquals(listOf(token), limiter.stopped)
        val heard = mutableListOf<Any?>()
        val tracker = object : ConstraintTracker<String>() {}.apply { state = "charging" }
        // Kind 6 passes the tracker's current state to each listener, so two listeners record it
        // twice.
        run(listOf(ConstraintTracker.Listener<Any?> { heard += it }, ConstraintTracker.Listener<Any?> { heard += it }), 6, tracker)
        assertEquals(listOf("charging", "charging"), heard)
        // Kind 7 is checked only by the future being completed.
        val settable = SettableFuture<Any>().also { run(WorkForegroundRunnable(), 7, it) }
        assertTrue(settable.isDone)
        val data = JSONObject().put("action", "update")
        val service = BackgroundService().also { run(it, 8, data) }
        assertEquals(listOf(data), service.received)
        val events = mutableListOf<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        }
        // The list arrives as one event, not item by item.
        run(EventSinkHolder(sink), 9, arrayListOf("a", "b"))
        assertEquals(listOf(arrayListOf("a", "b")), events)
        val worker = ConstraintTrackingWorker().also { run(it, 10, future) }
        assertSame(future, worker.innerFuture)
    }

    @Test
    fun kindsAboveElevenAndNegativeHandTheTypefaceToTheFontCallback() {
        val fonts = mutableListOf<Typeface?>()
        val callback = object : FontCallback {
            override fun onFontRetrieved(typeface: Typeface?) { fonts += typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }
        // Kinds past those above, and negative ones, go to onFontRetrieved.
        run(callback, 12, Typeface.DEFAULT)
        run(callback, -1, Typeface.MONOSPACE)
        assertEquals(listOf(Typeface.DEFAULT, Typeface.MONOSPACE), fonts)
    }

    @Test
    fun diffSerializerOtherKindRendersElementsAndTheCollectionItself() {
        val items = mutableListOf<Any?>(1, null)
        // The list contains itself, so rendering it must not recurse.
        items.add(items)
        // Kind 1 renders the list's own entry as "(this Collection)" instead of its contents.
        assertEquals("1, null, (this Collection)", items.joinToString { DiffSerializer(1, items)(it) as String })
    }
}
