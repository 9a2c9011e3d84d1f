// Stand-in for androidx.window's layout callback (package made up): given each window-layout value
// that the device reports.
package layout

fun interface WindowLayoutCallback {
    fun onLayoutChanged(info: Any?)
}
