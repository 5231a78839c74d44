/*
 * One callback type whose behaviour is chosen by caseIndex, and which casts captured to whatever
 * that case needs. The cases cover completing a future from a throwable, recording a store failure
 * and closing its connection, wrapping a file in a FileConnection, cancelling a call, and
 * URL-encoding one JSON entry.
 */
package app.work

import files.FileStorage
import net.Call
import storage.FailedState
import storage.FileConnection
import storage.PersistentStore
import storage.StoreConnection

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import org.json.JSONObject

class WorkerCallback(private val captured: Any, private val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            // A null throwable means normal completion, so the future must already be done. A
            // cancellation cancels the future, and any other error sets its cause, or the error
            // itself when there is no cause.
            0 -> {
                val it = p1 as Throwable?
                val future = captured as FutureHolder
                when {
                    it == null -> {
                        require(future.underlying.isDone)
                    }
                    it is CancellationException -> {
                        future.underlying.cancel(true)
                    }
                    else -> {
                        future.underlying.setException(it.cause ?: it)
                    }
                }
            }
            // The connection is closed only if the lazy delegate was initialized, so this step
            // never creates a connection just to close it.
            1 -> {
                val throwable = p1 as Throwable?
                val store = captured as PersistentStore
                if (throwable != null) {
                    store.stateCache.update(FailedState(throwable))
                }
                if (store.connectionDelegate.isInitialized()) {
                    val connection = store.connectionDelegate.value as StoreConnection
                    connection.close()
                }
            }
            2 -> {
                val it = p1 as File
                return FileConnection((captured as FileStorage).config, it)
            }
            // Any error thrown by cancel is ignored.
            3 -> {
                try {
                    (captured as Call).cancel()
                } catch (e: Throwable) {}
            }
            else -> {
                // Any other index turns key into key=value, so key a with value 1 gives a=1. A
                // missing value or an encoding failure returns null.
                val key = p1 as String
                val value = (captured as JSONObject).opt(key)
                if (value != null) {
                    try {
                        return "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value.toString(), "UTF-8")}"
                    } catch (ignored: Exception) {}
                }
                return null
            }
        }
        // Cases 0, 1 and 3 fall through to here and return Unit.
        return Unit
    }

}
