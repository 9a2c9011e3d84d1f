package R

import android.util.Log
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FragmentStrictModeTest {
    /**
     * setup() drives the activity to resumed, so fragments can be committed at once.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val parent = Fragment()
    private val child = Fragment()

    init {
        // commitNow attaches both fragments before any test runs; the child goes through the
        // parent's childFragmentManager, so it is nested.
        activity.supportFragmentManager.beginTransaction().add(parent, "parent").commitNow()
        parent.childFragmentManager.beginTransaction().add(child, "child").commitNow()
    }

    /**
     * Debug logging is a static switch, so it is reset after each test and does not leak into the
     * next.
     */
    @After
    fun loggingOff() = FragmentManager.enableDebugLogging(false)

    @Test
    fun nestedAndDetachedFragmentsResolveToTheDefaultPolicy() {
        // Neither fragment sets a policy: a nested one and one never added both resolve to LAX.
        assertSame(Policy.LAX, FragmentStrictMode.getPolicy(child))
        assertSame(Policy.LAX, FragmentStrictMode.getPolicy(Fragment()))
    }

    @Test
    fun violationIsLoggedOnlyWithDebugLogging() {
        val violation = FragmentReuseViolation(child, "old")
        // Matched by identity, so other FragmentManager log lines do not count.
        fun logged() = ShadowLog.getLogsForTag("FragmentManager").filter { it.throwable === violation }
        FragmentStrictMode.logIfDebuggingEnabled(violation)
        // With debug logging off, nothing may be logged.
        assertTrue(logged().isEmpty())
        FragmentManager.enableDebugLogging(true)
        FragmentStrictMode.logIfDebuggingEnabled(violation)
        val log = logged().single()
        assertEquals(Log.DEBUG, log.type)
        // The child is a plain Fragment, so its class name is the one expected.
        assertEquals("StrictMode violation in ${Fragment::class.java.name}", log.msg)
    }

    @Test
    fun violationMessages() {
        val container = FrameLayout(activity)
        assertEquals("Attempting to add fragment $child to container $container which is not a FragmentContainerView",
            ContainerViolation(child, container).message)
        assertEquals("Attempting to reuse fragment $child with previous ID old", FragmentReuseViolation(child, "old").message)
        // 7 is the container ID passed in, shown as is.
        assertEquals("Attempting to nest fragment $child within the view of parent fragment $parent via container" +
            " with ID 7 without using parent's childFragmentManager", ParentNestingViolation(child, parent, 7).message)
    }
}
