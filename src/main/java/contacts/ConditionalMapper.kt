package contacts


/**
 * Wraps a delegate, and mode picks how its result is shaped: 0 gives a Boolean, any other value a
 * String.
 */
class ConditionalMapper(
    val delegate: (Any) -> Any,
    val mode: Int,
) : (Any) -> Any {

    override fun invoke(input: Any): Any { return when (mode) {
            // Boolean mode -- true unless the delegate result == true
            0 -> {
                val delegateResult: Any? = delegate.invoke(input)
                // A null or non-Boolean result counts as not true, so it yields true.
                !(delegateResult == true)
            }
            // String mode -- delegate result as String, or empty
            else -> {
                // A delegate result that is neither null nor a String throws ClassCastException
                // here.
                val result: String? = delegate.invoke(input) as String?
                result ?: ""
            }
        } }
}
