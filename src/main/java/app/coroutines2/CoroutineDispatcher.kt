package app.coroutines2

import app.collections.DispatchHelper
import app.collections.LimitedDispatcher
import app.context.AbstractContextElement
import app.context.Context2
import app.context.ContinuationInterceptor
import app.context.Element
import app.context.EmptyContext
import app.context.Key

abstract class CoroutineDispatcher : AbstractContextElement(ContinuationInterceptor), ContinuationInterceptor {
    /**
     * Dispatches execution of a runnable [block] in the given [context].
     */
    abstract fun dispatch(context: Context2, block: Runnable)

    /**
     * Dispatches execution of a runnable [block] in the given [context] when yielding.
     */
    open fun dispatchYield(context: Context2, block: Runnable): Unit =
        DispatchHelper.dispatchYield(this, context, block)

    /**
     * Returns `true` if the execution should go through [dispatch]; only [Unconfined] returns `false`.
     */
    open fun isDispatchNeeded(context: Context2): Boolean = this !is Unconfined

    /**
     * The parallelism value is checked before the wrapping dispatcher is built.
     */
    open fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        DispatchHelper.checkParallelism(parallelism)
        return LimitedDispatcher(this, parallelism)
    }

    override fun toString(): String = "${javaClass.simpleName}@${hexAddress(this)}"

    @Suppress("UNCHECKED_CAST")
    final override fun <E : Element> get(key: Key<E>): E? {
        if (key is TypedKey<*>) {
            // A typed key matches when it, or its top-most base key, is this element's key. The
            // handler then decides, and a non-dispatcher result yields null.
            if (this.key == key || key.topKey == this.key) {
                return key.handler(this) as? E
            }
        } else {
            // A plain key resolves this dispatcher only for ContinuationInterceptor.
            if (ContinuationInterceptor == key) return this as E
        }
        return null
    }

    companion object {
        /** Typed key that resolves a context element to a [CoroutineDispatcher]. */
        @JvmField
        val dispatcherKey: TypedKey<CoroutineDispatcher> =
            TypedKey<CoroutineDispatcher>(ContinuationInterceptor) { it as? CoroutineDispatcher }
    }

    final override fun minusKey(key: Key<*>): Context2 = when {
        // Removal through a typed key happens only when the key matches and its handler accepts
        // this dispatcher. Otherwise the context is returned unchanged.
        key is TypedKey<*> -> if ((this.key == key || key.topKey == this.key) && key.handler(this) != null) EmptyContext else this
        ContinuationInterceptor == key -> EmptyContext
        else -> this
    }

}
