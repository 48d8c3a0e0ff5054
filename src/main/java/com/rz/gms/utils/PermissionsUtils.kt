package com.rz.gms.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

object PermissionsUtils {
    /**
     * True when every one of the permissions is granted to this process.
     */
    fun checkSelfPermissions(context: Context, vararg permissions: String): Boolean {
        // With no permissions given this is true.
        return permissions.all {
            // Checked against this process's own pid and uid.
            context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        }
    }
}
