package R

import androidx.fragment.app.Fragment

/** Encapsulates detection of attempts at reusing [Fragment] instance */
public class FragmentReuseViolation(
    fragment: Fragment,
    private val previousFragmentId: String
) : FragmentViolation(
    fragment,
    "Attempting to reuse fragment $fragment with previous ID $previousFragmentId"
)
