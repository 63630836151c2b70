// Stand-in for React Native's application, host and activity-delegate types: the delegate hands the
// activity's lifecycle to the application's React host.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CompletableFuture

/**
 * Empty in this stub, while React Native's ReactPackage declares methods that create native
 * modules and view managers.
 */
interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  fun onHostResume(activity: Activity?)
  fun onHostPause(activity: Activity?)
  fun onHostDestroy(activity: Activity?)
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  /** Ends the React instance, as when it is torn down on a device. */
  fun destroy()
  /** Takes the JavaScript's place: calls a module's function by name, as `Module.function(...args)`. */
  fun call(module: String, function: String, vararg args: Any?): CompletableFuture<Any?>
  /** Takes the JavaScript's place: listens to a module's events. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit)
}

open class ReactActivityDelegate(private val activity: ReactActivity, open val mainComponentName: String?) {
  private val reactHost: ReactHost get() = (activity.application as ReactApplication).reactHost

  /** Loading the app builds the application's React host. */
  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)

  /** No JavaScript back handler runs here, so no press is taken. */
  open fun onBackPressed() = false
}

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  /** Stands in for loading React Native's native libraries. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
