package app.sms


class SwitchFunction1(
    val variant: Int,
) : (Any?) -> Any? {
    /**
     * Variant 1 is true when receiver+1 is a multiple of 100, e.g. 99 and 199; other variants
     * check the type and return "?".
     */
    override fun invoke(receiver: Any?): Any? {
        return when (variant) {
            0 -> {
                receiver as Int
                "?"
            }
            1 -> (((receiver as Int) + 1) % 100) == 0
            2 -> {
                receiver as Long
                "?"
            }
            else -> {
                receiver as String
                "?"
            }
        }
    }
}
