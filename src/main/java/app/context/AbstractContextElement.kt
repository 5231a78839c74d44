/*
 * Base class for coroutine context elements that receive their key through the constructor.
 */
package app.context

import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

public abstract class AbstractContextElement(
    override val key: Key<*>
) : Element
