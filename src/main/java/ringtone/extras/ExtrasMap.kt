/*
 * Starts its map with another BaseExtras' entries, or with ExtrasDefaults.defaults when none is
 * given.
 */
package ringtone.extras

class ExtrasMap(initialExtras: BaseExtras) : BaseExtras() {
    init {
        map.putAll(initialExtras.map)
    }

    constructor() : this(ExtrasDefaults.defaults)
}
