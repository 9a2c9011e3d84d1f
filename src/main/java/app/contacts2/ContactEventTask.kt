/*
 * Runs one deferred action chosen by an integer kind, casting its target and argument to the types
 * that action needs. Kind 0 compares a watcher's stored contact hashes with the current snapshot
 * and hands any changes to a serializer. The serializer posts the JSON back through kind 1 on the
 * main handler, and kind 1 sends it to the watcher's event sink. The other kinds forward to
 * Android, WorkManager, Room, Flutter or font callbacks, and any kind past 11 falls to the font
 * callback.
 */
package app.contacts2

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.provider.ContactsContract
import com.google.common.util.concurrent.ListenableFuture
import androidx.room.TransactionExecutor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker
import id.flutter.flutter_background_service.BackgroundService
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import contacts.snapshot.ContactHashSnapshot
import contacts.plugin.PickContactRequest
import events.EventSinkHolder
import fonts.FontCallback

/**
 * Runs one of several deferred actions; [kind] selects the action and
 * determines how [target] and [argument] are interpreted.
 */
internal class ContactEventTask(
    private val target: Any,
    private val kind: Int,
    private val argument: Any,
) : Runnable {
    override fun run() {
        // A target or argument of the wrong type fails with a ClassCastException at the cast,
        // before the action runs.
        when (kind) {
            0 -> {
                val watcher = target as ContactWatcher
                val oldHashes = argument as Map<String, Int>
                val newHashes = (watcher.snapshot.value as ContactHashSnapshot).hashes()
                val serializer = DiffSerializer(0, watcher)
                // Additions and updates come first, in the new map's iteration order, then
                // removals; old {a=1, b=2, d=5} against new {a=1, b=3, c=4} gives UPDATED b, ADDED
                // c, REMOVED d.
                val changes = buildList<ContactChange> {
                    for ((id, newHash) in newHashes) {
                        if (id !in oldHashes) {
                            add(ContactChange(ChangeType.ADDED, id))
                        } else {
                            val oldHash = oldHashes[id]
                            // Equal hashes mean the contact is unchanged, so it produces no entry.
                            if (oldHash != newHash) {
                                add(ContactChange(ChangeType.UPDATED, id))
                            }
                        }
                    }

                    for (id in oldHashes.keys) {
                        if (id !in newHashes) {
                            add(ContactChange(ChangeType.REMOVED, id))
                        }
                    }
                }

                // An empty diff posts nothing, so the sink only ever receives non-empty arrays
                // from this path.
                if (changes.isNotEmpty()) {
                    serializer.invoke(changes)
                }
                // The stored hashes advance even when nothing changed, so the next run compares
                // against this snapshot.
                watcher.lastHashes = newHashes
            }
            1 -> {
                val watcher = target as ContactWatcher
                // With no sink attached, the JSON is dropped without error.
                watcher.eventSink?.success(argument as String)
            }
            2 -> {
                val activity = target as Activity
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = ContactsContract.Contacts.CONTENT_TYPE
                // Taking the request code from the request lets the activity match the picked
                // contact to this request in its result callback.
                activity.startActivityForResult(intent, (argument as PickContactRequest).requestCode)
            }
            3 -> {
                val runnable = target as Runnable
                val handle = argument as TransactionExecutor
                try {
                    runnable.run()
                } finally {
                    // The finally block schedules the next queued task even when the runnable
                    // throws, so the queue keeps moving.
                    handle.scheduleNext()
                }
            }
            4 -> {
                val worker = target as WorkerWrapper
                val token = argument as ListenableFuture<*>
                WorkerWrapper.listenTo(worker, token)
            }
            5 -> {
                TimeLimiter.stopWork(target as TimeLimiter, argument as StartStopToken)
            }
            6 -> {
                ConstraintTracker.notifyListeners(target as List<*>, argument as ConstraintTracker<*>)
            }
            7 -> {
                WorkForegroundRunnable.complete(target as WorkForegroundRunnable, argument as SettableFuture<*>)
            }
            8 -> {
                BackgroundService.receiveData(target as BackgroundService, argument as JSONObject)
            }
            9 -> {
                val service = target as EventSinkHolder
                service.eventSink.success(argument as ArrayList<*>)
            }
            10 -> {
                ConstraintTrackingWorker.takeDelegateFuture(target as ConstraintTrackingWorker, argument as ListenableFuture<*>)
            }
            11 -> {
                (target as MethodChannel.Result).error("flutter_contacts_error", argument as String, null)
            }
            else -> {
                // Every kind not matched above, negatives included, ends up here.
                val callback = target as FontCallback
                callback.onFontRetrieved(argument as Typeface)
            }
        }
    }
}
