package contacts.plugin

/** A pending contact pick: the request code its activity result comes back with. */
class PickContactRequest(val requestCode: Int)
