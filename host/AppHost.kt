package host

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.telephony.TelephonyManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command: runs MainActivity under Robolectric and plays the Dart side from a calls file
 * (system property "calls"). Each line is `CHANNEL METHOD JSON-arguments`, or a host line starting
 * with `!` that sets the device up as Android would; `#` starts a comment. See README.md.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        // The calls file comes only from this property; without it the run stops here instead of
        // running an empty script.
        val path = System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE")
        val dart = DartSide()
        val waiting = mutableListOf<DartSide.Pending>()
        for (raw in File(path).readLines()) {
            // Everything after '#' is dropped, so JSON arguments cannot contain a '#'.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            // Limit 3 keeps the JSON arguments whole even with spaces: "sms sendSms {"phone":
            // "1"}" gives sms, sendSms and the JSON.
            val words = line.split(Regex("\\s+"), limit = 3)
            if (words[0] == "!") hostLine(dart, line.removePrefix("!").trim()) else {
                // A line with a channel but no method throws here, because words[1] must exist.
                val pending = dart.send(words[0], words[1], DartSide.fromJson(words.getOrNull(2)))
                // A call that opened another activity waits for that activity's result.
                dart.runUntil { pending.answer != null || shadowOf(dart.activity).peekNextStartedActivityForResult() != null }
                // An unanswered call stays in waiting and is printed later, for example after a "!
                // result" line answers the started activity.
                if (pending.answer == null) println("${words[0]} ${words[1]} -> (waiting)")
                waiting.add(pending)
            }
            // This runs after every line, host lines included, so answers and events that follow a
            // host line are printed too.
            dart.runMainThread()
            // Each call is printed once, when its answer arrives, and then dropped. Unanswered
            // calls carry over to the next line.
            waiting.removeAll { pending ->
                pending.answer?.let { println("${pending.channel} ${pending.method} -> $it") } != null
            }
            // Events are printed after the answers. The list is cleared so no event is printed
            // twice.
            dart.heard.forEach { println("  <- $it") }
            dart.heard.clear()
        }
    }

    private fun hostLine(dart: DartSide, line: String) {
        // Limit 3 keeps the last field, JSON values or an SMS body, with its spaces.
        val words = line.split(Regex("\\s+"), limit = 3)
        val app = dart.activity.application
        when (words[0]) {
            // ! insert URI JSON-values: a row put into a stand-in provider
            "insert" -> println("! inserted ${app.contentResolver.insert(Uri.parse(words[1]), values(words.getOrNull(2)))}")
            // ! grant PERMISSION... / ! deny PERMISSION... (denied once: the app may show why it asks)
            "grant" -> shadowOf(app).grantPermissions(*line.split(Regex("\\s+")).drop(1).toTypedArray())
            "deny" -> line.split(Regex("\\s+")).drop(1).forEach {
                shadowOf(app).denyPermissions(it)
                // A denied permission also reports that a rationale should be shown.
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true)
            }
            // ! account TYPE NAME: an account on the device / ! sim COUNTRY: the SIM card's country (ISO code)
            "account" -> shadowOf(AccountManager.get(app)).addAccount(Account(words[2], words[1]))
            "sim" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso(words[1])
            // ! result ok URI / ! result cancel: answers the activity started for a result
            "result" -> {
                // This takes the started activity off the queue, unlike the peek in run. Each "!
                // result" therefore answers one start.
                val started = shadowOf(dart.activity).nextStartedActivityForResult
                    ?: return println("! no activity is waiting for a result")
                // Any word other than "ok" cancels. "ok" needs a URI in words[2].
                val picked = words.getOrNull(1) == "ok"
                val data = if (picked) Intent().apply {
                    val uri = Uri.parse(words[2])
                    setData(uri)
                    // The URI goes both in the data and in the ringtone picker's extra, so a
                    // reader of either finds it.
                    putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri)
                } else null
                shadowOf(dart.activity).receiveResult(started.intent, if (picked) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
            // ! sms-in ADDRESS BODY: a message received into the inbox, dated now
            "sms-in" -> println("! inserted ${app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply { put("address", words[1]); put("body", words[2]) })}")
            // ! sms-report REQUEST_ID sent|delivered ok|CODE: every part of that tracked send reports with the result code
            "sms-report" -> {
                // Fewer than four words throws here. The code is "ok" or an integer result code.
                val (_, requestId, kind, code) = line.split(Regex("\\s+"))
                val sms = dart.sms
                // Only the latest single-part and multipart sends are searched. Their intents are
                // matched by their "requestId" extra.
                val single = sms.lastSentTextMessageParams?.run { listOf(if (kind == "sent") sentIntent else deliveryIntent) }
                val parts = sms.lastSentMultipartTextMessageParams?.run { if (kind == "sent") sentIntents else deliveryIntents }
                (single.orEmpty() + parts.orEmpty()).filterNotNull()
                    .filter { shadowOf(it).savedIntent.getStringExtra("requestId") == requestId }
                    .forEach { it.send(app, if (code == "ok") Activity.RESULT_OK else code.toInt(), null) }
            }
            // ! intent ACTION URI [JSON-extras]: another app's intent re-starts MainActivity (onNewIntent)
            "intent" -> {
                // Appending "" gives extras a value when it is omitted: "intent VIEW sms:1" gives
                // VIEW, sms:1 and "", and "" parses to null.
                val (action, uri, extras) = (line.split(Regex("\\s+"), limit = 4) + "").drop(1)
                val intent = Intent(action, Uri.parse(uri))
                (DartSide.fromJson(extras) as Map<*, *>?)?.forEach { (key, value) -> intent.putExtra(key as String, value.toString()) }
                dart.controller.newIntent(intent)
            }
            // ! wait MILLIS: the main thread runs that long, so what the app sends meanwhile (events) is heard
            "wait" -> dart.runUntil(words[1].toLong()) { false }
            else -> println("! unknown host line: $line")
        }
    }

    /**
     * A JSON object becomes columns. Numbers keep their type, and nested maps or lists are stored
     * as their text.
     */
    private fun values(json: String?): ContentValues = ContentValues().apply {
        (DartSide.fromJson(json) as Map<*, *>? ?: emptyMap<String, Any?>()).forEach { (key, value) ->
            when (value) {
                // A JSON null stores an SQL NULL instead of leaving the column out.
                null -> putNull(key as String)
                is Int -> put(key as String, value)
                is Long -> put(key as String, value)
                is Double -> put(key as String, value)
                is Boolean -> put(key as String, value)
                else -> put(key as String, value.toString())
            }
        }
    }
}
