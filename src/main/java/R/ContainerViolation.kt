package R

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Encapsulates detection of a [Fragment] added to a container that is not a
 * `FragmentContainerView`
 */
public class ContainerViolation(
    fragment: Fragment,
    private val container: ViewGroup?
) : FragmentViolation(
    fragment,
    "Attempting to add fragment $fragment to container $container" +
        " which is not a FragmentContainerView"
)
