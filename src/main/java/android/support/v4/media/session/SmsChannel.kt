package android.support.v4.media.session

import io.flutter.plugin.common.MethodChannel

/** The app's SMS method channel, set by MainActivity when it opens it; status events go out on it. */
object SmsChannel {
    /**
     * This is null until MainActivity configures its engine, and is replaced each time it does.
     */
    var channel: MethodChannel? = null
}
