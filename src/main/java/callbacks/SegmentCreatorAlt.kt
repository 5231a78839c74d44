/*
 * Wraps segment creation as a function object, so a caller holding only a (Any?, Any?) -> Any? can
 * chain a new semaphore segment after an existing one.
 */
package callbacks

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference that creates the [SemaphoreSegment] following a given one. */
class SegmentCreatorAlt(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags), (Any?, Any?) -> Any? {

    /**
     * A non-numeric id fails the cast; a numeric one is converted with toLong, so Short 3 yields
     * 3L.
     */
    override fun invoke(id: Any?, prev: Any?): Any? =
        SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)

    companion object {
        // @JvmField makes this one shared object reachable from Java as a plain static field.
        @JvmField
        val instance = SegmentCreatorAlt(
            2,
            SegmentFactory::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1
        )
    }
}
