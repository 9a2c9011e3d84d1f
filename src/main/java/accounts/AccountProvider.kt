package accounts

import types.LabelTypes

/** The labels of a website row. */
object AccountProvider : LabelTypes(0, "custom", "homepage", "blog", "profile", "home", "work", "ftp", "other") {
    /**
     * This is the same as specFor, but with the custom label given first.
     */
    fun resolve(customLabel: String?, label: String?) = accountSpec(label, customLabel)

    fun specFor(label: String?, customLabel: String?) = accountSpec(label, customLabel)
}
