package functions

/** A function of one argument; GAPS.md's other names for this type (C1.BatchFunction, app.functions.BatchFunction, C1.l_2) can point here. */
interface BatchFunction<in P, out R> : (P) -> R
