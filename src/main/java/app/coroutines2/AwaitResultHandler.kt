/*
 * Unwraps a deferred's final state: a CompletedExceptionally result rethrows its cause, any other
 * result is returned.
 */
package app.coroutines2

object AwaitResultHandler : Function3<DeferredResult<*>, Any?, Any?, Any?> {

    override fun invoke(deferred: DeferredResult<*>, select: Any?, result: Any?): Any? {
        return if (result is CompletedExceptionally) throw result.cause else result
    }
}
