/*
 * Tracks one tracked SMS request by counting its sent and delivery report broadcasts and turning
 * them into status events. All state lives in Ref holders that sendTrackedSms creates, including a
 * Ref to this receiver itself so it can unregister itself. A failed sent report ends tracking once
 * with a "failed" event. When sent reports reach partCount it emits "sent". When delivery reports
 * reach partCount it records "complete" through SmsDataSource, emits "delivered" and stops
 * listening.
 */
package app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import app.sms.SmsUtils.sendStatusEvent
import app.sms.SmsUtils.unregisterReceiverSafely
import kotlin.jvm.internal.Ref

/**
 * completed, sentAt and the two counters are Ref holders so their values persist across
 * broadcasts; partCount is the number of message parts that each counter must reach.
 */
internal class SmsStatusReceiver(
    val requestId: String,
    val completed: Ref.BooleanRef,
    val sentAt: Ref.ObjectRef<Long?>,
    val handler: Handler,
    val sentCount: Ref.IntRef,
    val partCount: Int,
    val deliveredCount: Ref.IntRef,
    val context: Context,
    val phone: String,
    val body: String,
    val receiver: Ref.ObjectRef<BroadcastReceiver>,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts whose requestId extra differs from this request's id are ignored, so several
        // tracked sends can run at once.
        if ((intent?.getStringExtra("requestId") ?: "") != requestId) return
        when (intent?.action) {
            SmsUtils.SENT_ACTION -> {
                // Any non-OK result on any part fails the whole request, and the completed flag
                // makes this happen only once.
                if (resultCode != android.app.Activity.RESULT_OK) {
                    if (!completed.element) {
                        completed.element = true
                        // sentAt is set only after every part reported sent, so a failure before
                        // that records no stored status.
                        sentAt.element?.let { SmsDataSource.updateSmsStatus(this.context, phone, body, it, "failed") }
                        sendStatusEvent(requestId, phone, body, "failed", resultCode = resultCode)
                        handler.removeCallbacksAndMessages(null)
                        unregisterReceiverSafely(this.context, receiver)
                    }
                    return
                }
                // Each successful part report adds one; with 3 parts, "sent" is first emitted on
                // the third report.
                sentCount.element += 1
                if (sentCount.element >= partCount) {
                    // The first time the threshold is reached fixes the timestamp, and later
                    // reports keep it.
                    sentAt.element = sentAt.element ?: System.currentTimeMillis()
                    sendStatusEvent(requestId, phone, body, "sent", sentAtMillis = sentAt.element)
                }
            }

            SmsUtils.DELIVERED_ACTION -> {
                // Delivery reports after completion, or with a non-OK result, are dropped without
                // failing the request.
                if (completed.element) return
                if (resultCode != android.app.Activity.RESULT_OK) return
                deliveredCount.element += 1
                if (deliveredCount.element >= partCount) {
                    completed.element = true
                    // If delivery completes before all sent reports arrived, the delivery time is
                    // used as sentAt.
                    val finalSentAt = sentAt.element ?: System.currentTimeMillis()
                    sentAt.element = finalSentAt
                    SmsDataSource.updateSmsStatus(this.context, phone, body, finalSentAt, "complete")
                    sendStatusEvent(
                        requestId,
                        phone,
                        body,
                        "delivered",
                        sentAtMillis = finalSentAt
                    )
                    // Clearing the handler and unregistering ends tracking, so later broadcasts
                    // for this request are not received.
                    handler.removeCallbacksAndMessages(null)
                    unregisterReceiverSafely(this.context, receiver)
                }
            }
        }
    }
}
