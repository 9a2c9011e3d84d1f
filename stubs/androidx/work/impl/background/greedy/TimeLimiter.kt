// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): the limiter that stops
// work that ran too long, as app.contacts2.ContactEventTask kind 5 calls it.
package androidx.work.impl.background.greedy

import androidx.work.impl.StartStopToken

class TimeLimiter {
    val stopped = mutableListOf<StartStopToken>()

    companion object {
        /** The time of [token] is up: its work is stopped. */
        @JvmStatic
        fun stopWork(limiter: TimeLimiter, token: StartStopToken) {
            limiter.stopped.add(token)
        }
    }
}
