package R

import androidx.fragment.app.Fragment

/** Class that encapsulates the details of a Strict mode violation. */
public abstract class FragmentViolation(
    public val fragment: Fragment,
    message: String?
) : RuntimeException(message)
