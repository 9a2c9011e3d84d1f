package app.sms


class YieldPointFunction(
    val variant: Int,
) : (Any?) -> Any? {
    /**
     * Variant 1 is true when value+1 is a multiple of 100, e.g. 99 and 199; other variants
     * check the type and return "?".
     */
    override fun invoke(value: Any?): Any? {
        return when (variant) {
            // Variants 0, 2 and the rest throw ClassCastException unless the value is an Int, a
            // Long or a String.
            0 -> {
                value as Int
                "?"
            }
            // A null or non-Int value throws here.
            1 -> (((value as Int) + 1) % 100) == 0
            2 -> {
                value as Long
                "?"
            }
            else -> {
                value as String
                "?"
            }
        }
    }
}
