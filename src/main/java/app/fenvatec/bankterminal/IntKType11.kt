/*
 * Returns the reflective KType for non-null Int on each call.
 */
package app.fenvatec.bankterminal

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntKType11 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
