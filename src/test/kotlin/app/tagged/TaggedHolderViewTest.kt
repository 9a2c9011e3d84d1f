package app.tagged

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import bounds.BoundsSource
import bounds.InsetLayoutParams
import compat.WindowDelegate
import database.SqlProgram
import fonts.FontCallback
import java.time.Duration
import menus.MenuWrapper
import menus.SupportMenu
import modes.BaseActionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wrappers.CallbackHolder

@RunWith(RobolectricTestRunner::class)
class TaggedHolderViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun queryBindsItsArguments() {
        val db = SQLiteDatabase.create(null)
        // SQLite quotes each bound value back: null as NULL, true as 1, and bytes as hex.
        val query = TaggedHolder("SELECT quote(?)||quote(?)||quote(?)||quote(?)||quote(?)||quote(?)",
            arrayOf(null, 7, 2.5, "x", true, byteArrayOf(1)))
        val statement = db.compileStatement(query.sql())
        // Values are bound to the statement compiled from the holder's own SQL.
        query.bind(SqlProgram(statement))
        assertEquals("NULL72.5'x'1X'01'", statement.simpleQueryForString())
    }

    @Test
    fun actionModePrepareAndFinish() {
        val root = FrameLayout(activity)
        val bar = View(activity)
        root.addView(bar)
        activity.setContentView(root)
        val decor = WindowDelegate(activity.window, root, bar)
        val seen = mutableListOf<Any?>()
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean { seen += mode; seen += menu; return true }
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            // The mode is still active when its callback is told.
            override fun onDestroyActionMode(mode: ActionMode) { seen += mode; seen += decor.activeMode }
        }
        val menu = object : SupportMenu, Menu by PopupMenu(activity, root).menu {}
        menu.add("Copy")
        val mode = BaseActionMode(activity, menu)
        decor.activeMode = mode
        val holder = TaggedHolder(decor, 2, CallbackHolder(activity, callback))

        assertTrue(holder.prepareActionMode(mode, menu))
        // Preparing twice wraps the menu once: the second call gets the same wrapper.
        assertTrue(holder.prepareActionMode(mode, menu))
        assertSame(mode, seen[0])
        val wrapped = seen[1] as MenuWrapper
        assertEquals("Copy", wrapped.getItem(0).title)
        assertSame(wrapped, seen[3])

        // Finishing tells the callback while the mode is still active, then clears it.
        holder.finishActionMode(mode)
        assertEquals(listOf(mode, mode), seen.subList(4, 6))
        assertNull(decor.activeMode)
        // The bar fades out. After two seconds it is GONE and the animator field is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, bar.visibility)
        assertNull(decor.fadeAnimator)
    }

    @Test
    fun childFoundInRange() {
        val parent = object : ViewGroup(activity) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        parent.setPadding(8, 40, 8, 8)
        // Across the range is 8..92, down it is 40..92.
        val spans = listOf(intArrayOf(0, 20, 45, 60), intArrayOf(30, 50, 0, 20), intArrayOf(80, 95, 50, 99))
        for (s in spans) parent.addView(View(activity), InsetLayoutParams(0, 0))
        parent.layout(0, 0, 100, 100)
        spans.forEachIndexed { i, s -> parent.getChildAt(i).layout(s[0], s[2], s[1], s[3]) }
        val across = TaggedHolder(BoundsSource(0, BoundsSource.Layout(parent)))
        val down = TaggedHolder(BoundsSource(1, BoundsSource.Layout(parent)))
        val fully = 0x6003 // start >= range start, end <= range end
        val partly = 0x0140 // start < range end, end > range start
        val (a, b, c) = (0..2).map { parent.getChildAt(it) }

        // a starts at 0, before 8, so b, at 30..50 inside 8..92, is the first full match.
        assertSame(b, across.findChildInRange(0, 3, fully, partly))
        // Down, a's 45..60 lies inside 40..92.
        assertSame(a, down.findChildInRange(0, 3, fully, partly))
        // With no full match wanted, the last partly overlapping child scanned wins: going
        // forward, that is c.
        assertSame(c, across.findChildInRange(0, 3, 0, partly))
        // Scanning back from 2 to 0, the last child scanned is a.
        assertSame(a, across.findChildInRange(2, -1, 0, partly))
        // An empty index range finds nothing.
        assertNull(across.findChildInRange(1, 1, fully, partly))
        // Insets, then margins, widen the child: 30 - 2 - 21 = 7 is outside the range.
        (b.layoutParams as InsetLayoutParams).insets.left = 2
        (b.layoutParams as InsetLayoutParams).leftMargin = 21
        assertNull(across.findChildInRange(0, 3, fully, 0))
    }

    @Test
    fun typefaceOrStatusPostedToHandler() {
        val heard = mutableListOf<Any?>()
        val callback = object : FontCallback {
            override fun onFontRetrieved(typeface: Typeface?) { heard += typeface }
            override fun onFontRetrievalFailed(reason: Int) { heard += reason }
        }
        val holder = TaggedHolder(callback, Handler(Looper.getMainLooper()))
        // Both results are posted to the handler, not delivered at once.
        holder.dispatchTypeface(TypefaceResult(Typeface.MONOSPACE, 0))
        holder.dispatchTypeface(TypefaceResult(null, -3))
        assertTrue(heard.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // A failure hands on its reason code, and the order of posting is kept.
        assertEquals(listOf<Any?>(Typeface.MONOSPACE, -3), heard)
    }
}
