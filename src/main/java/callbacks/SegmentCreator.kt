/*
 * Builds a semaphore segment from an id and its predecessor, as a two-argument function object
 * that also carries reflective metadata pointing at createSegment on SegmentFactory.
 */
package callbacks

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference that creates the [SemaphoreSegment] following a given one. */
class SegmentCreator(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags), (Any?, Any?) -> Any? {

    /**
     * Any Number id becomes a Long, e.g. Int 7 gives 7L; prev may be null.
     */
    override operator fun invoke(id: Any?, prev: Any?): Any? =
        SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)

    companion object {
        // The signature string is a JVM descriptor: long and SemaphoreSegment in, SemaphoreSegment
        // out.
        @JvmField
        val instance = SegmentCreator(
            2,
            SegmentFactory::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1
        )
    }
}
