// Stand-in for Expo's Module and its ModuleDefinition DSL, with the parts that the app's modules use.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlinx.coroutines.CoroutineScope

abstract class Module {
  /** Given by the host that creates the module. */
  lateinit var appContext: ExpoReactHost.AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(name, body)
}

/** A registered function: called with the host's scope, the JavaScript's arguments and its promise. */
typealias FunctionBody = (CoroutineScope, Array<out Any?>, Promise) -> Unit

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val eventNames = mutableListOf<String>()
  val functions = linkedMapOf<String, FunctionBody>()
  internal var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  internal var onBackground = {}
  internal var onForeground = {}
  internal var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, _, promise -> body(promise) }
  }

  /**
   * Here the result only resolves a promise, so JavaScript gets it asynchronously, whereas Expo's
   * Function defines a synchronous call that returns its value directly.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { _, _, promise -> promise.resolve(body()) }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}
