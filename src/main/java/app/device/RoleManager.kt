/*
 * Holds the device's current role name, role object and permission set, all replaced together by
 * applyRoleInfo, which can also save the object to SharedPreferences under "role_info_json".
 */
package app.device

import android.content.SharedPreferences
import org.json.JSONObject

/** The device's role and permissions as the platform's `role` object gives them, cached in prefs. */
class RoleManager(@JvmField val prefs: SharedPreferences) {
    @JvmField var currentRole = "user"
    @JvmField var defaultRole = "member"
    @JvmField var roleInfo: JSONObject? = null
    @JvmField val cachedRoles = mutableMapOf<String, JSONObject>()
    @JvmField val grantedPermissions = mutableSetOf<String>()

    fun applyRoleInfo(info: JSONObject, persist: Boolean) {
        roleInfo = info
        currentRole = info.optString("name", defaultRole)
        cachedRoles[currentRole] = info
        // Clearing first drops the previous role's permissions; without a "permissions" array the
        // set stays empty.
        grantedPermissions.clear()
        val perms = info.optJSONArray("permissions")
        if (perms != null) for (i in 0 until perms.length()) grantedPermissions.add(perms.optString(i))
        if (persist) prefs.edit().putString("role_info_json", info.toString()).apply()
    }
}
