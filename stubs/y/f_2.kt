// Stand-in for a font callback of an androidx library (obfuscated y.f_2): app.contacts2.ContactEventTask's
// last kind hands it a loaded typeface through c().
package y

import android.graphics.Typeface

abstract class f_2 {
    abstract fun c(typeface: Typeface)
}
