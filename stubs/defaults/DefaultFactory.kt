// Stand-in for gson's default constructors of collection and map types under a name no registry
// serves: kind 20 a ConcurrentHashMap, 21 a TreeMap, 22 a LinkedHashMap, 23 gson's LinkedTreeMap (for
// string keys), 24 a TreeSet, 25 a LinkedHashSet, 26 an ArrayDeque, 27 an ArrayList and 28 a
// ConcurrentSkipListMap.
package defaults

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.internal.ObjectConstructor
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

class DefaultFactory(val kind: Int) : ObjectConstructor<Any> {
    override fun construct(): Any = when (kind) {
        20 -> ConcurrentHashMap<Any, Any>()
        21 -> TreeMap<Any, Any>()
        22 -> LinkedHashMap<Any, Any>()
        23 -> LinkedTreeMap<Any, Any>()
        24 -> TreeSet<Any>()
        25 -> LinkedHashSet<Any>()
        26 -> ArrayDeque<Any>()
        27 -> ArrayList<Any>()
        28 -> ConcurrentSkipListMap<Any, Any>()
        else -> throw IllegalArgumentException("No default for kind $kind")
    }
}
