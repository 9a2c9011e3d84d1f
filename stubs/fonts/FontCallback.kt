// Stand-in for the compat library's font callback (no registry serves this name): told the typeface
// once it is loaded, or the reason it failed.
package fonts

import android.graphics.Typeface

interface FontCallback {
    fun onFontRetrieved(typeface: Typeface?)
    fun onFontRetrievalFailed(reason: Int)
}
