package base

import io.flutter.plugin.common.MethodCall

/** The named argument, or [default] when the call lacks it or sends null. */
fun <T> MethodCall.argumentOrDefault(key: String, default: T): T = argument<T>(key) ?: default
