package R

/** A fragment's strict mode policy. [LAX] detects no violation and applies no penalty. */
public class Policy private constructor() {
    /**
     * The constructor is private, so LAX is the only Policy there is.
     */
    public companion object {
        @JvmField
        public val LAX: Policy = Policy()
    }
}
