package app.serial

/** The mime types whose data rows a contact load still has to query. */
typealias PendingRequests = Set<String>
