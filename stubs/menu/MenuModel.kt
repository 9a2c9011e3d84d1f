// Stand-in for appcompat's menu model (package made up): menus that open and close, submenus under a
// parent, the menu callbacks, the cascading popup's showing menus and hover handler, and the delayed
// hover action that closes the deeper menu and opens the hovered item's submenu.
package menu

import android.os.Handler
import android.view.MenuItem
import app.profile.TypedHolder

open class MenuModel {
    @JvmField
    var isOpen = true

    open fun getRootMenu(): MenuModel = this

    /**
     * Only clears isOpen; appcompat's MenuBuilder also tells its presenters the menu closed.
     */
    fun close(@Suppress("UNUSED_PARAMETER") allMenusAreClosing: Boolean) {
        isOpen = false
    }

    fun performItemAction(item: MenuItemModel) {
        item.subMenu?.isOpen = true
    }
}

class SubMenuModel(@JvmField val parentMenu: MenuModel, @JvmField val menuItem: MenuItemModel) : MenuModel() {
    override fun getRootMenu(): MenuModel = parentMenu.getRootMenu()
}

class MenuItemModel {
    @JvmField
    var subMenu: SubMenuModel? = null
}

interface MenuPresenterCallback {
    fun onPanelClosed(menu: MenuModel, allMenusAreClosing: Boolean)

    fun onNavigationItem(menu: MenuModel): Boolean
}

interface MenuBuilderCallback {
    fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean

    fun onPanelOpened(menu: MenuModel)
}

class CascadingMenuEntry(@JvmField val menu: MenuModel)

class CascadingPopup(@JvmField val handler: Handler) {
    @JvmField
    val showingMenus = ArrayList<CascadingMenuEntry>()
}

class SubmenuHoverRunnable(
    @Suppress("UNUSED_PARAMETER") holder: TypedHolder,
    private val next: CascadingMenuEntry?,
    private val item: MenuItemModel,
    private val menu: MenuModel,
) : Runnable {
    override fun run() {
        next?.menu?.close(false)
        menu.performItemAction(item)
    }
}
