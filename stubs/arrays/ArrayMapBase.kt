// Stand-in for the support library's small array map under a name no registry serves: a map of
// keys to values, here a HashMap.
package arrays

open class ArrayMapBase<K, V> : HashMap<K, V>()
