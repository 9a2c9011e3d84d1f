/*
 * Pairs a contact id with the kind of change it underwent.
 */
package app.contacts2

internal data class ContactChange(val type: ChangeType, val contactId: String)
