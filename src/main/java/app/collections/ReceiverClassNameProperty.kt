/*
 * Exposes a property whose value is the simple class name of its receiver; reading and invoking it
 * give the same name.
 */
package app.collections

import kotlin.jvm.internal.t_2
import o7.b_2
import o7.l_2

class ReceiverClassNameProperty(receiver: Any?, owner : Class<*>, name : String,  signature : String, flags : Int) : t_2(receiver, owner, name, signature, flags), l_2 {
    override fun get(): Any = receiver.javaClass.simpleName
    override fun computeReflected(): b_2 = this
    override fun invoke(): Any = get()
}
