// Stand-in for appcompat's Toolbar and ActionMenuView (appcompat is not otherwise used, and the real
// ActionMenuView keeps its item-click listener private): a toolbar, and an action-menu view with its
// item-click listener.
package androidx.appcompat.widget

import widget.MenuItemClickListener

open class Toolbar

open class ActionMenuView {
    @JvmField
    var onMenuItemClickListener: MenuItemClickListener? = null
}
