package unnamed

/** Posted by the pages outside the home tabs when a tool page of [type] was used. */
class ScanEvent(val type: Int)

/** Posted sticky by HomeActivity on the app's first launch. */
class NewUserGuideEvent

/** Posted sticky when an automatic permission grant for [permissionId] finished. */
class AutoPermissionEvent(private val permissionId: Int) {
    fun getPermissionId(): Int {
        return permissionId
    }
}
