package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import accounts.AccountProvider
import util.ContactUtils
import app.text.NumberParser
import contacts.website.WebsiteEntry

object UpdateContactDataOperation : (Any) -> Any {

    override fun invoke(input: Any): Any {
        val entry: WebsiteEntry = input as WebsiteEntry

        // The account spec comes from the entry's label and custom label, and is applied to the
        // update below.
        val spec = AccountProvider.specFor(entry.label.label, entry.label.customLabel)

        // Extract dataId from metadata
        val dataId = entry.metadata?.value?.let { NumberParser.toLongOrNull(it) }
            ?: throw IllegalStateException("Cannot update website without dataId in metadata")

        // The update matches one Data row by its _id and writes only DATA1 with the entry URL.
        val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("_id = ?", arrayOf(dataId.toString()))

        builder.withValue(ContactsContract.Data.DATA1, entry.url)

        ContactUtils.putLabel(builder, spec)

        return builder.build()
    }
}
