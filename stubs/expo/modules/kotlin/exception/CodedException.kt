// Stand-in for Expo's CodedException: an error whose code the JavaScript receives.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
