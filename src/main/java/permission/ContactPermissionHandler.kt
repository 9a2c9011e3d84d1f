/*
 * Reports the contacts permission state for a requested access type as "granted", "denied" or
 * "notDetermined", without requesting any permission. It first checks each needed permission
 * against the context, and only if one is missing does it consult the bound activity for a
 * rationale.
 */
package permission

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.Context
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler

class ContactPermissionHandler(context: Context, executorService: ExecutorService) : BaseChannelHandler(context, executorService) {
    var activityBinding: ActivityPluginBinding? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing "type" argument throws NullPointerException, and an unknown value throws
        // IllegalArgumentException.
        val type = call.argument<String>("type")!!

        val permissions = when (type) {
            "read" -> listOf(android.Manifest.permission.READ_CONTACTS)
            "write" -> listOf(android.Manifest.permission.WRITE_CONTACTS)
            "readWrite" -> listOf(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)
            else -> throw IllegalArgumentException("Unknown permission type: $type")
        }

        // Every listed permission must be granted, so "readWrite" with only read access is not
        // granted.
        val isGranted = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        if (isGranted) {
            return sendResult(result, "granted")
        }

        // Without an attached activity the rationale cannot be checked, so the state is reported
        // as notDetermined.
        val activity = activityBinding?.activity
        if (activity == null || permissions.isEmpty()) {
            return sendResult(result, "notDetermined")
        }

        // A rationale for any one permission is reported as denied; otherwise the state is
        // reported as notDetermined.
        val shouldShowRationale = permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }

        return sendResult(result, if (shouldShowRationale) "denied" else "notDetermined")
    }
}
