package functions

/** A function of one argument. */
interface BatchFunction<in P, out R> : (P) -> R
