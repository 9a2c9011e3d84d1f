// Stand-in for the list widget's bounds check (no registry serves it under this name): whether a
// child's extent [childStart, childEnd] stands to the range [rangeStart, rangeEnd] as flags ask.
// flags hold four groups of three bits, at shifts 0, 4, 8 and 12, for childStart to rangeStart,
// childStart to rangeEnd, childEnd to rangeStart and childEnd to rangeEnd; in each group bit 1 is
// greater, 2 equal and 4 less. A group left 0 is not checked; any other must hold one of its bits.
package bounds

class BoundsCheck {
    @JvmField var flags = 0
    @JvmField var rangeStart = 0
    @JvmField var rangeEnd = 0
    @JvmField var childStart = 0
    @JvmField var childEnd = 0

    fun matches(): Boolean {
        val pairs = intArrayOf(childStart, rangeStart, childStart, rangeEnd, childEnd, rangeStart, childEnd, rangeEnd)
        for (group in 0..3) {
            val wanted = (flags shr (group * 4)) and 7
            val childEdge = pairs[group * 2]
            val rangeEdge = pairs[group * 2 + 1]
            val found = if (childEdge > rangeEdge) 1 else if (childEdge == rangeEdge) 2 else 4
            if (wanted != 0 && wanted and found == 0) return false
        }
        return true
    }
}
