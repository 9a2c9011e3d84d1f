// Stand-ins for the list widget's layout as its bounds check sees it (no registry serves these
// names): the laid-out parent, its orientation (kind 0 across, any other down), and the children's
// layout params, whose insets are the decorations drawn around a child.
package bounds

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

class BoundsSource(@JvmField val kind: Int, @JvmField val layout: Layout) {
    class Layout(private val parent: ViewGroup) {
        val width: Int get() = parent.width
        val height: Int get() = parent.height
        fun paddingLeft() = parent.paddingLeft
        fun paddingRight() = parent.paddingRight
        fun paddingTop() = parent.paddingTop
        fun paddingBottom() = parent.paddingBottom
        fun childAt(index: Int): View = parent.getChildAt(index)
    }
}

class InsetLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField val insets = Rect()
}
