/*
 * Finds Throwable's public addSuppressed(Throwable) by reflection once, when the object
 * initializes, and keeps it in a field that is null if no such method exists.
 */
package app.reflect

import java.lang.reflect.Method

object SuppressedMethods {
    @JvmField
    val addSuppressedMethod: Method?

    init {
        val methods = Throwable::class.java.methods
        addSuppressedMethod = methods.find { it.name == "addSuppressed" &&
                it.parameterTypes.singleOrNull() == Throwable::class.java }
        // getSuppressed is looked up but not kept.
        methods.find { it.name == "getSuppressed" }
    }
}
