package profile

/** Reads the device owner's profile contact: the contact handler that reads the profile. */
typealias ProfileGetHandler = contact.ContactGetHandler
