package C1

/** The change watcher's name for a one-argument function. */
typealias l_2 = functions.BatchFunction<Any?, Any>
