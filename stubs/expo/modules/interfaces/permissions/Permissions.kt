// Stand-in for Expo's permissions interfaces.
package expo.modules.interfaces.permissions

/**
 * Expo's enum also has UNDETERMINED, which this stub lacks.
 */
enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(permissions: Map<String, PermissionsResponse>)
}

fun interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
