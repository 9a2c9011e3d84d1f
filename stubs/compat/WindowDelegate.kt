// Stand-ins for the compat library's window delegate and its action-mode animation listener (no
// registry serves these names): the window, its content root, the action mode's bar (modeView, and
// modePopup with the runnable that shows it) and the mode that is active.
package compat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.Window
import android.widget.PopupWindow
import app.tagged.TaggedHolder
import modes.BaseActionMode

class WindowDelegate(val window: Window, val contentRoot: View, val modeView: View?) {
    var modePopup: PopupWindow? = null
    var fadeAnimator: ViewPropertyAnimator? = null
    var activeMode: BaseActionMode? = null
    val showPopup = Runnable { modePopup?.showAtLocation(window.decorView, Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0) }
}

/** Kind 2, the only one its callers use, ends the fade-out of a finished mode: the bar goes away. */
class ModeAnimationListener(val kind: Int, private val owner: TaggedHolder) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val decor = owner.extra as WindowDelegate
        decor.modeView?.visibility = View.GONE
        decor.modePopup?.dismiss()
        decor.fadeAnimator?.setListener(null)
        decor.fadeAnimator = null
        decor.contentRoot.requestApplyInsets()
    }
}
