// Stand-ins for the compat library's menu and its wrapper (no registry serves these names): a support
// menu is a menu, and the wrapper hands it to framework callbacks as a framework menu.
package menus

import android.content.Context
import android.view.Menu

interface SupportMenu : Menu

class MenuWrapper(val context: Context, val menu: SupportMenu) : Menu by menu
