// Stand-in for gson's object constructor under a shrunk name that no release has: j() makes the
// object, and as gson's ObjectConstructor its construct() is j().
package com.google.gson.internal

interface n_2 : ObjectConstructor<Any?> {
    fun j(): Any?

    override fun construct(): Any? = j()
}
