package app.functions

/** The contacts loaders' name for a one-argument function of any value. */
typealias BatchFunction = functions.BatchFunction<Any, Any>
