// Stand-in for gson's type token under a name no registry serves: a type and its raw class.
package types

import com.google.gson.internal.`$Gson$Types`
import java.lang.reflect.Type

class TypeKey(type: Type) {
    val type: Type = `$Gson$Types`.canonicalize(type)
    val rawType: Class<*> = `$Gson$Types`.getRawType(this.type)
}
