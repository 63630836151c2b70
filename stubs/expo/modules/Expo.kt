// Stand-in for Expo's runtime (expo, expo-modules-core): the React host that it builds from the app's
// packages holds the module registry, turns the activity's lifecycle into the modules' events and
// takes the JavaScript's place in calling module functions and listening to events.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's Expo modules, as Expo's autolinking lists them. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules })
}

class ExpoReactHost(private val context: Context, moduleClasses: List<Class<out Module>>) : ReactHost {
  @Volatile private var activity: Activity? = null
  @Volatile private var destroyed = false
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val listeners = CopyOnWriteArrayList<Triple<String, String, (Map<String, Any?>?) -> Unit>>()

  /** Each module's definition by module name; each module created once. */
  val modules: Map<String, ModuleDefinitionBuilder> = moduleClasses.associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    val definition = module.definition()
    module.appContext = AppContext(definition.name)
    definition.name to definition
  }

  inner class AppContext(private val moduleName: String) {
    /** The application context, gone once the React instance has ended. */
    val reactContext: Context? get() = context.takeUnless { destroyed }
    val currentActivity: Activity? get() = activity

    /** Answers from the permissions that the app holds. */
    val permissions: Permissions? = Permissions { listener, names ->
      listener.onResult(names.associateWith {
        val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
      })
    }

    fun sendEvent(event: String, body: Map<String, Any?>?) =
      listeners.filter { it.first == moduleName && it.second == event }.forEach { it.third(body) }
  }

  override fun onHostResume(activity: Activity?) {
    this.activity = activity
    modules.values.forEach { it.onForeground() }
  }

  override fun onHostPause(activity: Activity?) = modules.values.forEach { it.onBackground() }

  override fun onHostDestroy(activity: Activity?) {
    if (this.activity === activity) this.activity = null
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.values.forEach { it.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data)) }

  /** The modules' OnDestroy runs while the React context is still there; after it, it is gone. */
  override fun destroy() {
    modules.values.forEach { it.onDestroy() }
    destroyed = true
  }

  override fun call(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val body = requireNotNull(modules[module]?.functions?.get(function)) { "$module.$function is not registered" }
    body(scope, args, object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    })
    return result
  }

  override fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners += Triple(module, event, listener)
  }
}

/** Hands the activity's lifecycle on to the delegate that it wraps. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName get() = delegate.mainComponentName

  /**
   * Only forwards to the wrapped delegate and ignores isNewArchitectureEnabled, whereas Expo's
   * wrapper also calls the packages' activity lifecycle listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed() = delegate.onBackPressed()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

/** Tells the packages' application lifecycle listeners of the application's events. */
object ApplicationLifecycleDispatcher {
  /**
   * A public list that tests fill, whereas Expo's dispatcher collects its listeners from the
   * packages.
   */
  val listeners = CopyOnWriteArrayList<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
