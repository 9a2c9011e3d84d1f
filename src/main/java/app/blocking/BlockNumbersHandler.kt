/*
 * Adds each string in the call's numbers list to the system blocked-number provider, storing the
 * raw text and, when a country code is known, its E.164 form. Entries that are not strings are
 * skipped, and the reply is null after all inserts.
 */
package app.blocking

import android.content.ContentValues
import android.content.Context
import android.provider.BlockedNumberContract.BlockedNumbers
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class BlockNumbersHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The `!!` throws when the numbers argument is missing, before any insert happens.
        for (value in call.argument<Iterable<*>>("numbers")!!) {
            if (value !is String) continue
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // The SIM country is preferred, with the network country used only when the SIM gives
            // none (an empty string without a SIM).
            val countryIso = manager?.simCountryIso?.ifEmpty { null } ?: manager?.networkCountryIso
            // The country code is upper-cased first, so "us" becomes "US". When the number can't
            // be formatted, only the original-number column is written.
            val e164 = countryIso?.uppercase()?.let { PhoneNumberUtils.formatNumberToE164(value, it) }
            val values = ContentValues().apply {
                put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, value)
                if (e164 != null) put(BlockedNumbers.COLUMN_E164_NUMBER, e164)
            }
            context.contentResolver.insert(BlockedNumbers.CONTENT_URI, values)
        }
        reply(result, null)
    }
}
