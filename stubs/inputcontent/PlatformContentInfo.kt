// Stand-in for core's input-content info (package made up): on API 25 and up the platform's
// InputContentInfo, below that the same three values kept as they are.
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class PlatformContentInfo(contentUri: Uri?, description: ClipDescription?, linkUri: Uri?) {
    @JvmField
    val info = InputContentInfo(contentUri!!, description!!, linkUri)
}

class FallbackContentInfo(
    @JvmField val contentUri: Uri?,
    @JvmField val description: ClipDescription?,
    @JvmField val linkUri: Uri?,
)
