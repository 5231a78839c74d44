package app.context

import app.context.Context2.Element
import app.context.Context2.Key
import java.io.Serializable

public object EmptyContext : Context2, Serializable {
    /**
     * Deserialization yields the singleton, so identity checks still hold.
     */
    private fun readResolve(): Any = EmptyContext

    public override fun <E : Element> get(key: Key<E>): E? = null
    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial
    /**
     * Empty is the identity for plus: the other context comes back unchanged.
     */
    public override fun plus(context: Context2): Context2 = context
    public override fun minusKey(key: Key<*>): Context2 = this
    public override fun hashCode(): Int = 0
    public override fun toString(): String = "EmptyCoroutineContext"
}
