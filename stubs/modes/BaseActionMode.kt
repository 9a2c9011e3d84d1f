// Stand-in for the compat library's action mode (no registry serves this name). Here it is a
// framework action mode that keeps what it is given, so framework callbacks can take it as it is.
package modes

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View

open class BaseActionMode(private val context: Context, private val modeMenu: Menu) : ActionMode() {
    private var title: CharSequence? = null
    private var subtitle: CharSequence? = null
    private var view: View? = null

    override fun setTitle(title: CharSequence?) { this.title = title }
    override fun setTitle(resId: Int) { title = context.getText(resId) }
    override fun setSubtitle(subtitle: CharSequence?) { this.subtitle = subtitle }
    override fun setSubtitle(resId: Int) { subtitle = context.getText(resId) }
    override fun setCustomView(view: View?) { this.view = view }
    override fun invalidate() {}
    /**
     * Does nothing here; a real action mode's finish ends the mode.
     */
    override fun finish() {}
    override fun getMenu() = modeMenu
    override fun getTitle() = title
    override fun getSubtitle() = subtitle
    override fun getCustomView() = view
    override fun getMenuInflater() = MenuInflater(context)
}
