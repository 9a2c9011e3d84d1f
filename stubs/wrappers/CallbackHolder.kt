// Stand-in for the compat library's wrapper of a framework callback (no registry serves this name):
// the callback, its context, and the framework menus made for the support menus it was shown.
package wrappers

import android.view.ActionMode
import androidx.collection.SimpleArrayMap
import modes.BaseActionMode

class CallbackHolder(val context: Any?, val callback: Any?) {
    val menus = SimpleArrayMap<Any?, Any?>()

    /** The compat mode is a framework mode already (see BaseActionMode). */
    fun wrap(mode: BaseActionMode): ActionMode = mode
}
