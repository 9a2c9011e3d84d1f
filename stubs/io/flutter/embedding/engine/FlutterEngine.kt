// Stand-in for Flutter's engine (no registry serves it): holds the messenger and the plug-ins, and
// attaches them to the activity that shows the engine.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = mutableListOf<FlutterPlugin>()
        var activityBinding: ActivityPluginBinding? = null
            private set

        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity).also { activityBinding = it }
            attached.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        fun detachFromActivity() {
            activityBinding = null
            attached.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }

        fun removeAll() {
            detachFromActivity()
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
