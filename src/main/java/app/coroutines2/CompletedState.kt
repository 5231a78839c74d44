/*
 * Immutable record of a finished result together with an optional cancel handler, cancellation
 * callback, idempotent-resume token and cancel cause; its toString prints it under the name
 * CompletedContinuation.
 */
package app.coroutines2

import app.context.Context2

data class CompletedState(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable, result: Any?, ctx: Context2) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {
    override fun toString(): String =
        "CompletedContinuation(result=$result, cancelHandler=$cancelHandler, onCancellation=$onCancellation, " +
                "idempotentResume=$idempotentResume, cancelCause=$cancelCause)"
}
