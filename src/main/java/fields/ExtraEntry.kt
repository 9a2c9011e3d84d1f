package fields

/** A note row, as the selectors name it. */
typealias ExtraEntry = contacts.website.Note
