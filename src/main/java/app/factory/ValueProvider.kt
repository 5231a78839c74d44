/*
 * Wraps a value with an integer kind. For every kind except 0, get() returns the value itself. For
 * kind 0, the value must be another ValueProvider holding a FunctionsFactory, and get() returns a
 * new Functions. of() builds kind 1 and rejects null.
 */
package app.factory

import java.util.HashMap

class ValueProvider(@JvmField val value: Any, @JvmField val kind: Int) : Provider {

    override fun get(): Any {
        when (this.kind) {
            0 -> {
                val factory = value as ValueProvider
                // fails fast when the wrapped functions factory is missing
                val functions = factory.value as FunctionsFactory
                val result = Functions()
                HashMap<Any, Any>()
                return result
            }

            else -> {
                var value = value
                return value
            }
        }
    }

    companion object {
        @JvmStatic
        fun of(value: Any?): ValueProvider {
            if (value == null) {
                throw NullPointerException("instance cannot be null")
            }
            return ValueProvider(value, 1)
        }
    }
}
