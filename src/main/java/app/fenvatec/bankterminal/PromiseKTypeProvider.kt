/*
 * Supplies the Kotlin type of Promise as a callable function object.
 */
package app.fenvatec.bankterminal

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseKTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
