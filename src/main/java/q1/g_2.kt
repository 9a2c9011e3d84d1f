package q1

/** A value made once, when it is first read, by its initializer: Kotlin's synchronized lazy. */
class g_2<T>(initializer: () -> T) : Lazy<T> by lazy(initializer)
