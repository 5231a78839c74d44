/*
 * A coroutine context with no elements. Lookups find nothing, fold returns its start value, adding
 * returns the other context, and removing a key changes nothing.
 */
package app.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import java.io.Serializable

public object EmptyContext : CoroutineContext, Serializable {
    /**
     * Deserialization returns the single instance, so no second copy appears.
     */
    private fun readResolve(): Any = EmptyContext

    public override fun <E : Element> get(key: Key<E>): E? = null
    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial
    public override fun plus(context: CoroutineContext): CoroutineContext = context
    public override fun minusKey(key: Key<*>): CoroutineContext = this
    public override fun hashCode(): Int = 0
    public override fun toString(): String = "EmptyCoroutineContext"
}
