/*
 * Maps the app's own permission ids to Android permissions and tips, and answers every grant check
 * from that single table. hasAppPermission asks about storage only, PermissionChecker about every
 * id in the table, and PermissionStateUtils turns one check into a GRANTED or DENIED code.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** The runtime permission the cleaner needs to scan storage. */
fun Context?.hasAppPermission(): Boolean {
    // A null context counts as lacking the permission.
    return this != null && AutoPermissionHelper.isGranted(this, AutoPermissionHelper.STORAGE)
}

object AutoPermissionHelper {
    const val STORAGE = 1
    const val PHONE_STATE = 2

    /** Permission id -> (Android permission, tip). */
    private val permissions = mapOf(
        STORAGE to (Manifest.permission.WRITE_EXTERNAL_STORAGE to "存储权限"),
        PHONE_STATE to (Manifest.permission.READ_PHONE_STATE to "电话权限")
    )

    val ids: Set<Int>
        get() = permissions.keys

    fun getPermissionTips(permissionId: Int): String {
        // An id missing from the table gets an empty tip rather than null.
        return permissions[permissionId]?.second ?: ""
    }

    fun isGranted(context: Context, permissionId: Int): Boolean {
        // An id missing from the table counts as not granted.
        val permission = permissions[permissionId]?.first ?: return false
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}

object PermissionChecker {

    /** Whether every permission the automatic grant asks for is granted. */
    fun isAllGranted(): Boolean {
        val context = AppContextProvider.getInstance().getContext()
        // With the two ids in the table, this is true only when storage and phone state are both
        // granted.
        return AutoPermissionHelper.ids.all { AutoPermissionHelper.isGranted(context, it) }
    }
}

object PermissionStateUtils {
    const val DENIED = 2
    const val GRANTED = 3

    /** [GRANTED] or [DENIED] for a known permission id, else [defaultState]. */
    fun getPermissionState(context: Context, permissionId: Int, defaultState: Int): Int {
        if (permissionId !in AutoPermissionHelper.ids) return defaultState
        return if (AutoPermissionHelper.isGranted(context, permissionId)) GRANTED else DENIED
    }
}

class PermissionHelper {
    interface PermissionCallback {
        fun askPermissionResult(permission: Int)
    }
}
