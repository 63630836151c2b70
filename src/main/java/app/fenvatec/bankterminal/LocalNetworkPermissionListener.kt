/*
 * Turns a permission request result into a true or false promise resolution.
 */
package app.fenvatec.bankterminal

import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise

internal class LocalNetworkPermissionListener(
    private val promise: Promise,
    private val module: BankTerminalRuntimeModule
) : PermissionsResponseListener {
    override fun onResult(permissions: Map<String, PermissionsResponse>) {
        val response = permissions[module.localNetworkPermission]
        // A missing entry gives a null status, so the promise resolves false unless the local
        // network permission is reported as granted.
        promise.resolve(response?.status == PermissionsStatus.GRANTED)
    }
}
