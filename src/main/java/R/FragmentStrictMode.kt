package R

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Resolves the strict mode policy of fragments and logs detected violations. */
public object FragmentStrictMode {

    /** Policy that every fragment resolves to. */
    @JvmField
    public val defaultPolicy: Policy = Policy.LAX

    /** Walks up the fragment's ancestors and returns the default policy. */
    @JvmStatic
    public fun getPolicy(fragment: Fragment?): Policy {
        var target: Fragment? = fragment
        while (target != null) {
            if (target.isAdded) {
                // The manager is only read; no per-manager policy is taken from it
                target.parentFragmentManager
            }
            // The walk ends at the root fragment, whose parentFragment is null.
            target = target.parentFragment
        }
        return defaultPolicy
    }

    @JvmStatic
    public fun logIfDebuggingEnabled(violation: FragmentViolation) {
        // Logs only when FragmentManager debug logging is on. The violation is passed as the
        // throwable, so its stack trace is logged too.
        if (FragmentManager.isLoggingEnabled(Log.DEBUG)) {
            Log.d("FragmentManager", "StrictMode violation in ${violation.fragment.javaClass.name}",
                violation)
        }
    }
}
