/*
 * One class with a fixed integer kind stands in for many two-argument functions, and no state is
 * kept between calls apart from that kind. invoke casts both arguments to the types its kind
 * expects, so a wrong pairing fails with ClassCastException. Kinds 0 to 8 delegate to each contact
 * type's toInsertOperation. Kind 9 and every other value treat the first argument as an
 * accumulator that the second argument is added to.
 */
package contacts

import app.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext.Element
import app.coroutines.EmptyCoroutineContext as EmptyContext
import kotlin.coroutines.ContinuationInterceptor.Key
import contacts.website.BlockedNumber
import contacts.website.Email
import contacts.website.Event
import contacts.website.Note
import contacts.website.Organization
import contacts.website.Relation
import contacts.website.SipAddress as SocialMedia
import contacts.website.StructuredAddress
import contacts.website.WebsiteEntry as Website

/**
 * Two-argument operations picked by [kind]: 0-8 turn a contact data row and a raw contact id
 * into an insert operation, 9 appends an element to a comma-separated string and any other
 * kind adds an element to a context.
 */
class ElementFolder(@JvmField val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            // Kinds 0 to 8 share one pattern: the row is cast to its type, the second argument to
            // a boxed Long, and the insert operation for that raw contact id is returned.
            0 -> {
                val address = first as StructuredAddress
                val rawContactId = second as Long
                return address.toInsertOperation(rawContactId)
            }
            1 -> {
                val org = first as Organization
                val rawContactId = second as Long
                return org.toInsertOperation(rawContactId)
            }
            2 -> {
                val email = first as Email
                val rawContactId = second as Long
                return email.toInsertOperation(rawContactId)
            }
            3 -> {
                val sm = first as SocialMedia
                val rawContactId = second as Long
                return sm.toInsertOperation(rawContactId)
            }
            4 -> {
                val relation = first as Relation
                val rawContactId = second as Long
                return relation.toInsertOperation(rawContactId)
            }
            5 -> {
                val event = first as Event
                val rawContactId = second as Long
                return event.toInsertOperation(rawContactId)
            }
            6 -> {
                val note = first as Note
                val rawContactId = second as Long
                return note.toInsertOperation(rawContactId)
            }
            7 -> {
                val website = first as Website
                val rawContactId = second as Long
                return website.toInsertOperation(rawContactId)
            }
            8 -> {
                val phone = first as BlockedNumber
                val rawContactId = second as Long
                return phone.toInsertOperation(rawContactId)
            }
            9 -> {
                val acc = first as String
                val element = second as Element
                // Example: acc "" with element E gives "E", and acc "A" with E gives "A, E".
                return if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            else -> {
                val acc = first as CoroutineContext
                val element = second as Element
                var result: CoroutineContext = element
                // Removing any element with the same key first means the new element replaces it
                // rather than appearing twice.
                val removed = acc.minusKey(element.key)
                // The check is by identity against the EmptyContext object; if nothing else
                // remains, the element alone is returned.
                if (removed !== EmptyContext) {
                    // The interceptor, if present, is moved to the outermost position
                    val interceptor = removed.get(Key) as ContinuationInterceptor?
                    if (interceptor == null) {
                        // Without an interceptor, the element is simply combined with the rest of
                        // the context.
                        result = CombinedContext(element, removed)
                    } else {
                        val left = removed.minusKey(Key)
                        // Example: if the rest held only the interceptor, the interceptor wraps
                        // the element alone; otherwise the element is first joined to the other
                        // elements and the interceptor wraps that pair.
                        if (left === EmptyContext) {
                            result = CombinedContext(interceptor, result)
                        } else {
                            result = CombinedContext(interceptor, CombinedContext(element, left))
                        }
                    }
                }
                return result
            }
        }
    }
}
