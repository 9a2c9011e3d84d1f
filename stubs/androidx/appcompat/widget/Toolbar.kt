// Stand-in for appcompat's Toolbar and ActionMenuView (appcompat is not otherwise used, and the real
// ActionMenuView has no field A): a toolbar, and an action-menu view whose item-click listener is A.
package androidx.appcompat.widget

import widget.MenuItemClickListener

open class Toolbar

open class ActionMenuView {
    @JvmField
    var A: MenuItemClickListener? = null
}
