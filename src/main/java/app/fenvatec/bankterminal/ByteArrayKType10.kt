/*
 * Returns the reflective KType for ByteArray whenever invoked, taking no arguments.
 */
package app.fenvatec.bankterminal

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ByteArrayKType10 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<ByteArray>()
  }
}
