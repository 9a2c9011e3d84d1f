// Stands for androidx.lifecycle's Lifecycle.Event under its obfuscated name: the real, served enum.
package androidx.lifecycle

typealias h_2 = Lifecycle.Event
