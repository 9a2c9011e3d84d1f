package app.profile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.profileinstaller.ProfileInstallReceiver
import java.time.Duration
import java.util.function.Consumer
import menu.CascadingMenuEntry
import menu.CascadingPopup
import menu.MenuItemModel
import menu.MenuModel
import menu.MenuPresenterCallback
import menu.SubMenuModel
import migration.DatabaseMigration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import widget.MenuPresenter

@RunWith(RobolectricTestRunner::class)
class TypedHolderAndroidTest {
    /**
     * Read anew on each use, so delayed posts run only when the test idles the main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Adds the internet capability only when asked, then each given transport in turn.
     */
    private fun capabilities(internet: Boolean, vararg transports: Int) = ShadowNetworkCapabilities.newInstance().also {
        if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        transports.forEach { t -> shadowOf(it).addTransportType(t) }
    }

    @Test fun transportNames() {
        // Without the internet capability the transports are not read, so the answer is "none", as
        // for null. Names come in a fixed order, not the order the transports were added.
        val names = listOf(null, capabilities(false, 1), capabilities(true, 0, 4, 5), capabilities(true, 3, 2), capabilities(true, 6))
            .map { TypedHolder.getTransportNames(it) }
        assertEquals(listOf(listOf("none"), listOf("none"), listOf("wifi", "vpn", "mobile"), listOf("ethernet", "bluetooth"), listOf("other")), names)
    }

    @Test fun migrationsKeptByStartThenEndVersion() {
        val container = TypedHolder(13)
        val later = DatabaseMigration(1, 3)
        // Two migrations share start 1 and end 3. The one added last is kept, and the replacement
        // is logged once under ROOM.
        container.addMigrations(DatabaseMigration(1, 3), DatabaseMigration(2, 3), DatabaseMigration(1, 2), later)
        val byStart = container.proxy as Map<*, *>
        assertEquals(listOf(1, 2), byStart.keys.toList())
        val fromOne = byStart[1] as Map<*, *>
        // End version 2 comes first although 3 was added before it, so the inner map is ordered by
        // end version.
        assertEquals(listOf(2, 3), fromOne.keys.toList())
        assertTrue(fromOne[3] === later)
        assertEquals(1, ShadowLog.getLogsForTag("ROOM").size)
    }

    @Test fun presenterCallbacks() {
        val root = MenuModel()
        val sub = SubMenuModel(root, MenuItemModel())
        val told = mutableListOf<Any>()
        val callback = object : MenuPresenterCallback {
            override fun onPanelClosed(menu: MenuModel, allMenusAreClosing: Boolean) { told += menu }
            override fun onNavigationItem(menu: MenuModel): Boolean { told += menu; return true }
        }
        val holder = TypedHolder(0, MenuPresenter(root, callback))
        // Closing the submenu closes the root menu too, and the callback is told about the
        // submenu.
        holder.onPanelClosed(sub, true)
        assertFalse(root.isOpen)
        // The root menu is not passed to the callback and gives false; only the submenu reaches
        // it.
        assertFalse(holder.onNavigationItem(root))
        assertTrue(holder.onNavigationItem(sub))
        assertEquals(listOf(sub, sub), told)
        // With no callback, nothing handles the item.
        assertFalse(TypedHolder(0, MenuPresenter(root, null)).onNavigationItem(sub))
        val menuView = ActionMenuView().apply { onMenuItemClickListener = TypedHolder(0, Toolbar()) }
        // The click goes to the view's listener, which wraps a Toolbar with no item listener of
        // its own, so it is not handled.
        assertFalse(TypedHolder(0, menuView).onMenuItemSelected(root, RoboMenuItem()))
    }

    @Test fun hoverClosesTheDeeperMenuAfter200msUnlessTheItemIsLeft() {
        val popup = CascadingPopup(Handler(Looper.getMainLooper()))
        val root = MenuModel()
        val deeper = MenuModel()
        popup.showingMenus += listOf(CascadingMenuEntry(root), CascadingMenuEntry(deeper))
        val hover = TypedHolder(0, popup)
        // Leaving the item cancels the pending close, so the deeper menu stays open past 200 ms.
        hover.onMenuItemAction(root, MenuItemModel())
        hover.onMenuItemHoverExit(root, RoboMenuItem())
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(deeper.isOpen)
        hover.onMenuItemAction(root, MenuItemModel())
        // Once armed again, it closes at exactly 200 ms: still open at 199, closed one millisecond
        // later.
        looper.idleFor(Duration.ofMillis(199))
        assertTrue(deeper.isOpen)
        looper.idleFor(Duration.ofMillis(1))
        assertFalse(deeper.isOpen)
    }

    // Stands where the library's own result diagnostics are: it reports the code of the install.
    class Receiver : ProfileInstallReceiver() {
        /**
         * Each broadcast carries its code as the "code" extra. The exception is passed along for
         * the log.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            TypedHolder(0, this).onResultCode(intent!!.getIntExtra("code", 0), RuntimeException("io"))
        }
    }

    @Test fun profileInstallResultCodesBecomeTheBroadcastResult() {
        val context = RuntimeEnvironment.getApplication()
        context.registerReceiver(Receiver(), IntentFilter("install"), Context.RECEIVER_NOT_EXPORTED)
        val codes = mutableListOf<Int>()
        for (code in listOf(1, 7)) {
            val last = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { codes += resultCode }
            }
            // The broadcast is ordered, so the last receiver sees the result code set by Receiver
            // rather than the initial 0.
            context.sendOrderedBroadcast(Intent("install").putExtra("code", code), null, last, null, 0, null, null)
            looper.idle()
        }
        assertEquals(listOf(1, 7), codes)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Success logs at DEBUG, and the IO error logs at ERROR with its cause attached.
        assertEquals(listOf("RESULT_INSTALL_SUCCESS" to Log.DEBUG, "RESULT_IO_EXCEPTION" to Log.ERROR), logs.map { it.msg to it.type })
        assertEquals("io", logs[1].throwable.message)
    }

    class LayoutComponent {
        val listeners = mutableListOf<Consumer<Any>>()
        /**
         * Keeps the consumers it is given, so the test can feed them and see them removed.
         */
        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any>) { listeners += consumer }
        fun removeWindowLayoutInfoListener(consumer: Consumer<Any>) { listeners.remove(consumer) }
    }

    @Test fun windowLayoutListenerAddedThroughItsProxy() {
        val component = LayoutComponent()
        val seen = mutableListOf<Any?>()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val subscription = TypedHolder(0, javaClass.classLoader)
            .addWindowLayoutListener(component, String::class, activity) { seen += it }
        component.listeners.single().accept("folded")
        assertEquals(listOf("folded"), seen)
        // Disposing removes the very consumer that was added.
        subscription.dispose()
        assertTrue(component.listeners.isEmpty())
    }
}
