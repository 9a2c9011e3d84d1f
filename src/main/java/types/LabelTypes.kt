package types

import contacts.website.DataIdHolder

/** The TYPE and LABEL columns (data2, data3) of a labelled data row; [label] is set for a custom label only. */
data class AccountSpec(val type: Int, val label: String?)

/**
 * The label names of one kind of data row, in the order of their TYPE numbers in ContactsContract,
 * from [first], the number of a custom label (the first name, "custom").
 */
open class LabelTypes(private val first: Int, vararg names: String) {
    private val names = names.toList()

    /** The columns for a label name and a custom label's text; a name not listed is a custom label. */
    fun accountSpec(label: String?, customLabel: String?): AccountSpec {
        val index = names.indexOf(label)
        // Index 0 ("custom") and -1 (null or an unlisted name) both give a custom label. For
        // phones, "work" gives (3, null) and "gym" with no custom text gives (0, "gym").
        return if (index > 0) AccountSpec(first + index, null) else AccountSpec(first, customLabel ?: label)
    }

    /** The label name and custom label's text of the columns read back from a row. */
    fun labelOf(type: Long?, label: String?): DataIdHolder {
        // A null type or one outside the list falls back to the custom name: phone type 2 gives
        // "mobile", 99 gives "custom".
        val name = type?.let { names.getOrNull((it - first).toInt()) } ?: names[0]
        // The label text is kept only for the custom name; listed names carry none.
        return DataIdHolder(null, name, if (name == names[0]) label else null)
    }
}

/**
 * Each name's position must equal its TYPE number, so inserting a name shifts every number after
 * it.
 */
object PhoneAccountType : LabelTypes(
    0, "custom", "home", "mobile", "work", "faxWork", "faxHome", "pager", "other", "callback", "car",
    "companyMain", "isdn", "main", "faxOther", "radio", "telex", "ttyTdd", "workMobile", "workPager", "assistant", "mms",
)

object EmailAccountType : LabelTypes(0, "custom", "home", "work", "other", "mobile")

object AddressAccountType : LabelTypes(0, "custom", "home", "work", "other")

object EventAccountType : LabelTypes(0, "custom", "anniversary", "other", "birthday")

object RelationAccountType : LabelTypes(
    0, "custom", "assistant", "brother", "child", "domesticPartner", "father", "friend", "manager", "mother",
    "parent", "partner", "referredBy", "relative", "sister", "spouse",
)
