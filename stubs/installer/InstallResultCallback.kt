// Stand-in for profileinstaller's diagnostics callback (package made up): told when the profile is
// compressed, and of each install result code with its data.
package installer

interface InstallResultCallback {
    fun logCompressedProfile()

    fun onResultCode(code: Int, data: Any?)
}
