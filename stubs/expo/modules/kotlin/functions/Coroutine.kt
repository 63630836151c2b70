// Stand-in for Expo's suspending AsyncFunction bodies: `AsyncFunction(name) Coroutine { ... }`.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.functions

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlinx.coroutines.launch

class AsyncFunctionBuilder(private val definition: ModuleDefinitionBuilder, private val name: String) {
  /** Runs the body in the host's scope; a thrown CodedException rejects with its code. */
  fun runs(body: suspend (Array<out Any?>) -> Any?) {
    definition.functions[name] = { scope, args, promise ->
      scope.launch {
        try {
          promise.resolve(body(args))
        } catch (error: Exception) {
          promise.reject((error as? CodedException)?.code ?: "ERR_UNEXPECTED", error.message, error)
        }
      }
    }
  }
}

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) = runs { body() }

/**
 * Arguments are cast unchecked by position, whereas Expo converts each to its declared type and
 * rejects a mismatch.
 */
infix fun <R, P0> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) = runs { body(it[0] as P0) }

infix fun <R, P0, P1> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1) -> R) =
  runs { body(it[0] as P0, it[1] as P1) }

infix fun <R, P0, P1, P2> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1, P2) -> R) =
  runs { body(it[0] as P0, it[1] as P1, it[2] as P2) }
