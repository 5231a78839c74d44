package app.context

import app.context.Context2.Element
import app.context.Context2.Key

/**
 * Keeps only the key given at construction; the rest of Element is left to subclasses.
 */
public abstract class AbstractContextElement(
    override val key: Key<*>
) : Element
