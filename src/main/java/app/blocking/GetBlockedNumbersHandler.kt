/*
 * Reads every row of the blocked-number provider and replies with the number of each
 * `BlockedNumber` built from a row's original and E.164 columns.
 */
package app.blocking

import android.content.Context
import android.provider.BlockedNumberContract.BlockedNumbers
import core.BaseChannelHandler
import core.getString
import core.iterate
import contacts.website.BlockedNumber
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GetBlockedNumbersHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val resolver = context.contentResolver
        val cursor = resolver.query(
            BlockedNumbers.CONTENT_URI,
            arrayOf(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, BlockedNumbers.COLUMN_E164_NUMBER),
            null,
            null,
            null
        )
        // A null cursor gives an empty list, and `use` closes the cursor once iteration ends.
        val numbers = cursor?.use {
            cursor.iterate {
                val original = cursor.getString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
                val e164 = cursor.getString(BlockedNumbers.COLUMN_E164_NUMBER)
                // A row with both columns null is dropped. Otherwise the original text wins, so an
                // original of null and an E.164 of "+15551234567" yields "+15551234567".
                if (original != null || e164 != null) BlockedNumber(
                    original ?: e164 ?: "",
                    e164
                ) else null
            } .filterNotNull()
        } ?: emptyList()
        reply(result, numbers.map(BlockedNumber::number))
    }
}
