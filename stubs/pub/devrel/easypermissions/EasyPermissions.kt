/*
 * Stand-in for the EasyPermissions library (pub.devrel:easypermissions), whose only served release
 * is built on AndroidX and does not fit this Support Library app. It holds just the two calls the
 * app makes, on the Support Library's ContextCompat and ActivityCompat.
 */
package pub.devrel.easypermissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object EasyPermissions {
    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the system for the permissions; the rationale is not shown by this stand-in.
     */
    fun requestPermissions(host: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        ActivityCompat.requestPermissions(host, perms, requestCode)
    }
}
