package app.coroutines2

import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

/**
 * [Key] that resolves an [Element] through [handler].
 */
class TypedKey<E : Element>(baseKey: Key<*>, val handler: (Element) -> E?) : Key<E> {
    /**
     * Top-most base key, taken from the base key or from the key it wraps.
     */
    val topKey: Key<*> = if (baseKey is TypedKey<*>) baseKey.topKey else baseKey
}
