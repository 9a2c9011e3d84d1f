// Stand-in for gson's reflection accessor under a name no registry serves: makes a constructor,
// field or method accessible.
package reflection

import java.lang.reflect.AccessibleObject

class ReflectionHelper {
    fun makeAccessible(member: AccessibleObject) {
        member.isAccessible = true
    }

    companion object {
        @JvmField
        val instance = ReflectionHelper()
    }
}
