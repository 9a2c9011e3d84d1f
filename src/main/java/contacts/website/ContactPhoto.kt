package contacts.website

/** A contact's photo: the thumbnail that is read, and the full-size picture that a caller sends. */
class ContactPhoto(val thumbnail: ByteArray?, val fullSize: ByteArray? = null) {
    /** This photo, with what it lacks taken from [other]. */
    fun merge(other: ContactPhoto) = ContactPhoto(thumbnail ?: other.thumbnail, fullSize ?: other.fullSize)
}
