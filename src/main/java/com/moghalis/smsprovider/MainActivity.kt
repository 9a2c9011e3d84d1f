package com.moghalis.smsprovider

import android.content.Intent
import android.support.v4.media.session.SmsChannel
import app.sms.SmsDataSource
import app.sms.SmsUtils
import contacts.plugin.ContactsPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ringtone.plugin.RingtonePlugin

/**
 * This hosts the Flutter engine, adds the ringtone and contacts plug-ins, and opens the "sms"
 * channel.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(RingtonePlugin())
        flutterEngine.plugins.add(ContactsPlugin())
        // The channel is kept in SmsChannel so that status events can be sent on it outside this
        // handler.
        SmsChannel.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sms").apply {
            setMethodCallHandler { call, result ->
                try {
                    // Every method answers through this one success. Numbers are read as Number
                    // because the codec sends small integers as Int and large ones as Long.
                    // sinceMillis may be absent.
                    result.success(
                        when (call.method) {
                            "getConversations" -> SmsDataSource.getConversations(this@MainActivity)
                            "getMessages" -> SmsDataSource.getMessages(
                                this@MainActivity,
                                call.need<Number>("threadId").toInt(),
                                call.argument<Number>("sinceMillis")?.toLong(),
                            )
                            "insertOutgoingSms" -> SmsDataSource.insertOutgoingSms(
                                this@MainActivity, call.need("address"), call.need("body"), call.need<Number>("dateMillis").toLong(),
                            )
                            "updateSmsStatus" -> SmsDataSource.updateSmsStatus(
                                this@MainActivity, call.need("address"), call.need("body"),
                                call.need<Number>("dateMillis").toLong(), call.need("status"),
                            )
                            "sendSms" -> SmsUtils.sendSms(application, call.need("phone"), call.need("message"))
                            "sendTrackedSms" -> SmsUtils.sendTrackedSms(
                                application, call.need("requestId"), call.need("phone"), call.need("message"),
                            )
                            // The compose request that started or last re-started this activity.
                            "parseSmsIntent" -> SmsUtils.parseSmsIntent(intent)
                            else -> return@setMethodCallHandler result.notImplemented()
                        },
                    )
                } catch (e: Exception) {
                    // Any failure, a missing argument included, becomes error "error" with the
                    // message, or the exception's text when there is no message.
                    result.error("error", e.message ?: e.toString(), null)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, intent keeps the first start's request and parseSmsIntent would miss the
        // newer one.
        setIntent(intent)
    }

    /**
     * A missing or null argument throws. The handler's catch turns that into an error answer.
     */
    private fun <T> MethodCall.need(key: String): T = argument<T>(key) ?: throw IllegalArgumentException("missing argument $key")
}
