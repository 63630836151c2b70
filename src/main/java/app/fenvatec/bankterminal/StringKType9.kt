/*
 * Returns the reflective KType for non-null String on each call.
 */
package app.fenvatec.bankterminal

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType9 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
