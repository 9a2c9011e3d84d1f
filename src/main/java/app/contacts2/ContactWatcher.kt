/*
 * Holds the shared state of one contact watch. The diff task reads the snapshot and replaces the
 * last recorded hashes on each run. Serialized changes are posted through the main handler, then
 * delivered to the event sink when it is set.
 */
package app.contacts2

import android.content.Context
import android.os.Handler
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

internal class ContactWatcher(
    val context: Context,
    val executor: ExecutorService,
    val mainHandler: Handler,
    val scheduler: ScheduledExecutorService?,
    val enabled: Boolean,
    var eventSink: EventChannel.EventSink?,
) {
    val snapshot = lazy(ConversationRow(0, this))
    var pendingFuture: ScheduledFuture<*>? = null
    /**
     * Null until the plug-in records the current hashes when the Dart side listens.
     */
    var lastHashes: Map<String, Int>? = null
    var resultCallback: StateListener? = null
}
