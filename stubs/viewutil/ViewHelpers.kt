// Stand-ins for the compat library's view helpers (no registry serves these names): a view's
// property animator, and a request that the window's insets be applied again.
package viewutil

import android.view.View
import android.view.ViewPropertyAnimator

object ViewHelpers {
    fun animate(view: View): ViewPropertyAnimator = view.animate()
}

object InsetsDispatcher {
    fun request(view: View) = view.requestApplyInsets()
}
