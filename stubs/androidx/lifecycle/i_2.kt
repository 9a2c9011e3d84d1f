// Stands for androidx.lifecycle's Lifecycle.State under its obfuscated name: the real, served enum.
package androidx.lifecycle

typealias i_2 = Lifecycle.State
