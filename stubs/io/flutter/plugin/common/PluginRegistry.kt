// Stand-in for Flutter's engine (no registry serves it): the listener types of plug-in registration.
package io.flutter.plugin.common

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean
    }
}
