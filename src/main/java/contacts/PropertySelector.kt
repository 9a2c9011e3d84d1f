/*
 * Maps a numeric kind to one property read on a contact field object, so one class can serve as
 * many different `(Any?) -> Any?` functions. Each call casts the argument to the type that kind
 * expects and returns one value, most often the string value of a data id holder. An argument of
 * the wrong type makes the cast throw.
 */
package contacts

import android.telephony.SmsMessage
import contacts.website.BlockedNumber
import contacts.website.Email
import contacts.website.Event
import contacts.website.Note
import contacts.website.Organization
import contacts.website.Relation
import contacts.website.SipAddress
import contacts.website.StructuredAddress
import contacts.website.WebsiteEntry

/**
 * Several small selectors over contact field types merged into one function, picked by [kind].
 */
class PropertySelector(val kind: Int) : (Any?) -> Any? {
    /**
     * The kind is fixed at construction, so an instance always takes the same branch; several
     * kinds read the same property, for example 9 and 17 both return an Email's data id value.
     */
    override fun invoke(source: Any?): Any? = when (kind) {
        0 -> (source as Note).text.isNotEmpty()

        // These kinds only check that the argument is a String and then return the constant "?"
        // whatever its content; a null or non-String argument makes the cast throw.
        1, 2, 3, 4, 5, 26, 27 -> {
            source as String
            "?"
        }
        // Gives null when the field has no data id holder, otherwise the holder's value.
        6 -> (source as Relation).dataId?.value
        7 -> (source as StructuredAddress).dataId?.value
        8 -> (source as Organization).dataId?.value
        9 -> (source as Email).dataId?.value
        10 -> (source as SipAddress).dataId?.value
        11 -> (source as Event).dataId?.value
        12 -> (source as Note).dataId?.value
        // Website entries keep their id holder in metadata rather than dataId.
        13 -> (source as WebsiteEntry).metadata?.value
        14 -> (source as BlockedNumber).dataId?.value
        15 -> (source as Email).address
        16 -> (source as Organization).dataId?.value
        17 -> (source as Email).dataId?.value
        18 -> (source as WebsiteEntry).metadata?.value
        19 -> (source as Relation).dataId?.value
        20 -> (source as BlockedNumber).number
        21 -> (source as BlockedNumber).dataId?.value
        22 -> (source as Note).dataId?.value
        23 -> (source as Event).dataId?.value
        24 -> (source as SipAddress).dataId?.value
        25 -> (source as StructuredAddress).dataId?.value
        // Prefers the display body, then the raw body, and gives an empty string when both are
        // null.
        28 -> (source as SmsMessage).let { it.displayMessageBody ?: it.messageBody ?: "" }
        else -> {
            // Reached by every kind not listed above, including negative ones.
            source as Long
            "?"
        }
    }
}
