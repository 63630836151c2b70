// Stand-in for Expo's Promise: how an AsyncFunction answers the JavaScript.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  /**
   * Expo's Promise also offers a reject that takes a CodedException.
   */
  fun reject(code: String, message: String?, cause: Throwable?)
}
