package q1

/** What a function gives back when it has nothing to give: Kotlin's Unit. */
object VoidResult {
    val INSTANCE: Unit = Unit
}
