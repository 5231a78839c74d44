/*
 * Companion state: a tag built from the class, a cached thread pool created on first access
 * through CommonUtils' lazy delegate, and a started flag.
 */
package app.gps

import app.util2.CommonUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

abstract class GpsTopicsManager {

    companion object {
        private val TAG = GpsTopicsManager::class.java.toString()
        private val executor: ExecutorService by CommonUtils.createSynchronizedLazy(CachedThreadPoolFactory)
        @JvmField
        val started = AtomicBoolean(false)
    }
}
