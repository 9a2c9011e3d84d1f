/*
 * Helpers for SMS: turning an incoming compose intent into recipients and body, choosing an
 * SmsManager, and sending text either untracked or with per-part sent and delivery reports.
 * sendTrackedSms first registers an SmsStatusReceiver for SENT_ACTION and DELIVERED_ACTION. It
 * then sends with PendingIntents that carry the requestId the receiver matches. The receiver
 * reports through sendStatusEvent and removes itself with unregisterReceiverSafely.
 */
package app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.SmsChannel
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import kotlin.jvm.internal.Ref

internal object SmsUtils {
    /**
     * Returns null unless the action is SENDTO, VIEW or respond-via-message and recipients or body
     * is non-empty. Recipients come from the data URI, then the "address" extra, deduplicated in
     * order. For example, data sms:123;456 with address "456,789" gives "123, 456, 789".
     */
    fun parseSmsIntent(intent: Intent?): Map<String, String>? {
        intent ?: return null
        val action = intent.action ?: ""
        if (action != Intent.ACTION_SENDTO && action != Intent.ACTION_VIEW && action != TelephonyManager.ACTION_RESPOND_VIA_MESSAGE) {
            return null
        }

        val data = intent.data
        val recipientSet = linkedSetOf<String>()
        val dataRecipients = parseRecipients(data?.schemeSpecificPart ?: "")
        recipientSet.addAll(dataRecipients)
        recipientSet.addAll(parseRecipients(intent.getStringExtra("address") ?: ""))

        // The first non-blank candidate in this order wins and is trimmed; if none qualifies, the
        // body is empty.
        val body =
            listOf(
                getUriParameter(data, "body"),
                getUriParameter(data, "sms_body"),
                intent.getStringExtra("sms_body"),
                intent.getStringExtra(Intent.EXTRA_TEXT),
                intent.extras?.getCharSequence(Intent.EXTRA_TEXT)?.toString(),
            ).firstOrNull { !it.isNullOrBlank() }?.trim() ?: ""

        val addresses = recipientSet.joinToString(", ")
        if (addresses.isEmpty() && body.isEmpty()) return null

        return mapOf(
            "action" to action,
            "address" to addresses,
            "body" to body,
        )
    }

    /**
     * Decodes percent escapes, drops any query after '?', strips leading sms/smsto/mms/mmsto
     * prefixes, then splits on ',' or ';'. For example, "smsto:%2B1555%3B222" decodes to
     * "smsto:+1555;222" and yields ["+1555", "222"].
     */
    fun parseRecipients(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        val decoded = Uri.decode(raw)
        val base =
            decoded
                .substringBefore('?')
                .trim()
                .removePrefix("sms:")
                .removePrefix("smsto:")
                .removePrefix("mms:")
                .removePrefix("mmsto:")
        if (base.isBlank()) return emptyList()
        return base
            .split(',', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /**
     * Hierarchical URIs use the platform query lookup; opaque ones are split by hand, and only the
     * first matching key is decoded.
     */
    fun getUriParameter(
        uri: Uri?,
        key: String,
    ): String? {
        if (uri == null) return null
        try {
            if (uri.isHierarchical) {
                return uri.getQueryParameter(key)
            }

            // Opaque URIs such as "sms:123?body=..." are parsed by hand.
            val raw = uri.toString()
            // A URI without '?' gives an empty query and so null.
            val query = raw.substringAfter('?', "")
            if (query.isBlank()) return null

            val pair =
                query
                    .split('&')
                    .asSequence()
                    .map { part ->
                        val name = part.substringBefore('=')
                        // A part without '=' keeps the whole part as its name and gets an empty
                        // value, so a bare "body" returns "".
                        val value = part.substringAfter('=', "")
                        name to value
                    }
                    .firstOrNull { (name, _) -> name == key }
            return pair?.second?.let { Uri.decode(it) }
        } catch (e: UnsupportedOperationException) {
            return null
        }
    }

    /**
     * Any exception from unregisterReceiver is swallowed, such as when the receiver is not
     * registered, so callers may call this more than once.
     */
    fun unregisterReceiverSafely(
        context: Context,
        receiverRef: Ref.ObjectRef<BroadcastReceiver>,
    ) {
        try {
            context.unregisterReceiver(receiverRef.element)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * sentAtMillis and resultCode are added only when non-null, and no event is sent while
     * SmsChannel.channel is null.
     */
    fun sendStatusEvent(
        requestId: String,
        phone: String,
        message: String,
        status: String,
        sentAtMillis: Long? = null,
        resultCode: Int? = null,
    ) {
        val payload =
            mutableMapOf<String, Any?>(
                "requestId" to requestId,
                "status" to status,
                "phone" to phone,
                "message" to message,
            )
        sentAtMillis?.let { payload["sentAtMillis"] = it }
        resultCode?.let { payload["resultCode"] = it }
        SmsChannel.channel?.invokeMethod("smsSendStatus", payload)
    }

    /**
     * Uses the default SMS subscription when one exists, otherwise the default manager. On Android
     * 12 (S) and later it prefers the system-service instance and falls back to the static factory
     * if that is null.
     */
    fun getSmsManager(context: Context): SmsManager {
        val subId = SmsManager.getDefaultSmsSubscriptionId()
        return if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)?.createForSubscriptionId(subId)
                    ?: SmsManager.getSmsManagerForSubscriptionId(subId)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(subId)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
        }
    }
    /**
     * Returns false for a blank phone or message, or on any exception. No report intents are
     * passed, so true only means the send call returned.
     */
    fun sendSms(
        context: ContextWrapper,
        phone: String,
        message: String,
    ): Boolean =
        try {
            val trimmedPhone = phone.trim()
            val trimmedMessage = message.trim()
            if (trimmedPhone.isEmpty() || trimmedMessage.isEmpty()) {
                false
            } else {
                val smsManager = getSmsManager(context)
                // divideMessage splits text too long for one SMS; more than one part takes the
                // multipart call.
                val parts = smsManager.divideMessage(trimmedMessage)
                if (parts.size > 1) {
                    smsManager.sendMultipartTextMessage(
                        trimmedPhone,
                        null,
                        ArrayList(parts),
                        null,
                        null,
                    )
                } else {
                    smsManager.sendTextMessage(
                        trimmedPhone,
                        null,
                        trimmedMessage,
                        null,
                        null,
                    )
                }
                true
            }
        } catch (e: Exception) {
            // Error sending SMS
            false
        }

    /**
     * Sends like [sendSms], with a sent and a delivery report per part: an [SmsStatusReceiver] counts
     * them for [requestId] and sends its status events on the SMS channel.
     */
    fun sendTrackedSms(
        context: Context,
        requestId: String,
        phone: String,
        message: String,
    ): Boolean {
        // Input is checked before any receiver is registered, so this early false leaves nothing
        // to unregister.
        val trimmedPhone = phone.trim()
        val trimmedMessage = message.trim()
        if (trimmedPhone.isEmpty() || trimmedMessage.isEmpty()) return false
        // The receiver is given this same Ref so it can unregister itself when tracking ends.
        val receiver = Ref.ObjectRef<BroadcastReceiver>()
        return try {
            val smsManager = getSmsManager(context)
            val parts = smsManager.divideMessage(trimmedMessage)
            // The fresh holders start at false, null and zero, and partCount is set to the number
            // of parts.
            receiver.element = SmsStatusReceiver(
                requestId, Ref.BooleanRef(), Ref.ObjectRef(), Handler(Looper.getMainLooper()), Ref.IntRef(), parts.size,
                Ref.IntRef(), context, trimmedPhone, trimmedMessage, receiver,
            )
            val filter = IntentFilter(SENT_ACTION).apply { addAction(DELIVERED_ACTION) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 (TIRAMISU) the receiver is registered as not exported; the
                // report intents are addressed to this package.
                context.registerReceiver(receiver.element, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver.element, filter)
            }
            // The request id tells this request's reports from another's; it is also the request code,
            // since extras alone don't make two PendingIntents differ.
            fun report(action: String) = PendingIntent.getBroadcast(
                context,
                requestId.hashCode(),
                Intent(action).setPackage(context.packageName).putExtra("requestId", requestId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Every part shares the same two PendingIntents, so each part's report arrives as the
            // same action and is counted once.
            val sent = report(SENT_ACTION)
            val delivered = report(DELIVERED_ACTION)
            if (parts.size > 1) {
                // The sent and delivery lists hold one entry per part, matching the parts list by
                // index.
                smsManager.sendMultipartTextMessage(
                    trimmedPhone, null, ArrayList(parts), ArrayList(parts.map { sent }), ArrayList(parts.map { delivered }),
                )
            } else {
                smsManager.sendTextMessage(trimmedPhone, null, trimmedMessage, sent, delivered)
            }
            // true means the send was handed to SmsManager; the outcome arrives later through the
            // receiver.
            true
        } catch (e: Exception) {
            // A failure after registration removes the receiver; if it failed before registration,
            // the unregister error is swallowed.
            unregisterReceiverSafely(context, receiver)
            false
        }
    }

    /**
     * The receiver's filter and the report PendingIntents must use these same action strings.
     */
    const val SENT_ACTION = "com.example.smsprovider.ACTION_TRACKED_SMS_SENT"
    const val DELIVERED_ACTION = "com.example.smsprovider.ACTION_TRACKED_SMS_DELIVERED"
}
