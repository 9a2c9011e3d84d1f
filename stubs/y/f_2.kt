// Stand-in for a font callback of an androidx library (obfuscated y.f_2), the same thing as
// fonts.FontCallback: app.contacts2.ContactEventTask's last kind hands it a loaded typeface through c().
package y

import android.graphics.Typeface
import fonts.FontCallback

abstract class f_2 : FontCallback {
    fun c(typeface: Typeface) = onFontRetrieved(typeface)
}
