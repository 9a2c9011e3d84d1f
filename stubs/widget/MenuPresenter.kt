// Stand-in for appcompat's menu widgets (package made up): the hover listener of cascading-menu items,
// the action-menu view's item-click listener, and a menu presenter with its menu and callback.
package widget

import android.view.MenuItem
import menu.MenuItemModel
import menu.MenuModel
import menu.MenuPresenterCallback

interface MenuHoverListener {
    fun onMenuItemAction(menu: MenuModel, item: MenuItemModel)

    fun onMenuItemHoverExit(menu: MenuModel, item: MenuItem)
}

interface MenuItemClickListener

open class MenuPresenter(@JvmField var menu: MenuModel?, @JvmField var callback: MenuPresenterCallback?)
