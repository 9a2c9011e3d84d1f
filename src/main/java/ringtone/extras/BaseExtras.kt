package ringtone.extras

/** Extras of the ringtone picker's intent, by key. */
open class BaseExtras {
    /**
     * Values are untyped; whoever reads them casts each to what its key needs.
     */
    val map = mutableMapOf<String, Any?>()
}
