package R

import androidx.fragment.app.Fragment

/**
 * Encapsulates the detection of fragments nested within a parent fragment's view without
 * using the parent's child fragment manager
 */
public class ParentNestingViolation(
    fragment: Fragment,
    private val expectedParentFragment: Fragment?,
    private val containerId: Int
) : FragmentViolation(
    fragment,
    "Attempting to nest fragment $fragment within the view of parent fragment" +
        " $expectedParentFragment via container with ID $containerId without using parent's" +
        " childFragmentManager"
)
