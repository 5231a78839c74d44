package app.coroutines2

import app.context.AbstractContextElement

class CoroutineNameElement(
    /**
     * User-defined coroutine name.
     */
    val name: String
) : AbstractContextElement(Key) {
    /**
     * Key for [CoroutineNameElement] instance in the context.
     */
    companion object Key : kotlin.coroutines.CoroutineContext.Key<CoroutineNameElement>

    /**
     * Checks whether two names are equal.
     */
    override fun equals(other: Any?): Boolean {
        /**
         * Equality and hashCode depend only on the name, so two elements with the same name are
         * interchangeable as values or map keys.
         */
        return if (this === other) true
        else if (other !is CoroutineNameElement) false
        else if (name != other.name) false
        else true
    }

    /**
     * Returns a hash code based on the [name].
     */
    override fun hashCode(): Int =
        name.hashCode()

    /**
     * Returns a string representation of the object.
     */
    override fun toString(): String =
        "CoroutineName($name)"

}
