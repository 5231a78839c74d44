/*
 * Continuation state for the suspend download in DownloadPack.downloadPack. The fields keep the
 * response, streams, buffer and progress counters across suspension points. invokeSuspend stores
 * the resumed result and calls downloadPack again with this object, so the download continues from
 * where it stopped.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import com.calnebex.ralnovik.activities.DownloadPack
import java.io.Closeable
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref
import retrofit2.Response

/**
 * Extends the standard library's internal ContinuationImpl, which the file-level suppression
 * permits.
 */
class PackDownloadContinuation(
    val pack: DownloadPack,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var response: Response<*>? = null
    var inputStream: InputStream? = null
    var buffer: ByteArray? = null
    var lengthRef: Ref.LongRef? = null
    var closeable: Closeable? = null
    var outputStream: FileOutputStream? = null
    var progressRef: Ref.IntRef? = null
    var bytesRead: Long = 0L
    var totalBytes: Long = 0L
    var projectNumber: Int = 0
    var result: Result<Any?>? = null
    var labelBits: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // marks the continuation as resumed for the suspend function's state machine
        labelBits = labelBits or Int.MIN_VALUE
        return DownloadPack.downloadPack(pack, this)
    }
}
