// Stands for androidx.lifecycle's LifecycleOwner under its obfuscated name: the real, served interface.
package androidx.lifecycle

typealias n_2 = LifecycleOwner
