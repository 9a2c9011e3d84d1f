package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract.Data
import contacts.website.DataIdHolder

/** Deletes of single data rows, by the data id of their metadata. */
object ContactOperations {
    /** The row's data id; throws when the metadata has none that is a number. */
    fun requireDataId(dataId: DataIdHolder?, what: String): Long =
        dataId?.value?.toLongOrNull() ?: throw IllegalStateException("Cannot delete $what without dataId in metadata")

    /**
     * Builds the delete at once; deleteFor instead leaves the builder open for the caller to
     * extend.
     */
    fun deleteData(dataId: Long): ContentProviderOperation = build(deleteRow(dataId))

    /**
     * Throws before any builder exists when the metadata lacks a numeric data id, so a delete is
     * never made without a row id.
     */
    fun deleteFor(metadata: DataIdHolder?, what: String): ContentProviderOperation.Builder = deleteRow(requireDataId(metadata, what))

    fun build(builder: ContentProviderOperation.Builder): ContentProviderOperation = builder.build()

    /**
     * Matches exactly one data row by _id, with the id bound as a selection argument.
     */
    private fun deleteRow(dataId: Long) =
        ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection("${Data._ID} = ?", arrayOf(dataId.toString()))
}
