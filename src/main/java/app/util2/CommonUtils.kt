/*
 * Pairs an abstract base that has start, stop and reset hooks with a companion of separate static
 * helpers. The helpers cover closing with suppressed errors, building a Firebase console address,
 * filtering connection-level HTTP headers, a cached instant-app check, the lazy factories
 * BillingDataStore uses, argument checks and Firebase event logging. The instant-app check shares
 * the companion's appContext and instantAppCache fields and is synchronized, so those two fields
 * change together.
 */
package app.util2

import android.content.Context
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.Closeable
import android.os.Build

abstract class CommonUtils(val kind: Int) {
    abstract fun onStart()
    abstract fun onStop()
    
    open fun shouldHandle(): Boolean = false
    
    open fun onReset() {}
    
    /**
     * For kind 1, both hashCode and toString use the class's simple name, so all kind-1 instances
     * of one subclass share a hash. equals is not overridden and stays identity-based.
     */
    override fun hashCode(): Int =
        when (kind) {
            1 -> toString().hashCode()
            else -> super.hashCode()
        }
    
    override fun toString(): String =
        when (kind) {
            1 -> this::class.simpleName!!
            else -> super.toString()
        }
    
    companion object {
        @JvmStatic
        fun closeSafely(closeable: Closeable?, e: Throwable?) {
            if (closeable != null) {
                if (e == null) closeable.close()
                else {
                    try {
                        closeable.close()
                    } catch (closeError: Throwable) {
                        e.addSuppressed(closeError)
                    }
                }
            }
        }
        
        const val DEFAULT_MODE = 0
        
        @JvmStatic
        fun buildPerformanceConsoleUrl(s: String, s1: String): String =
            "https://console.firebase.google.com/project/$s/performance/app/android:$s1"
        
        @JvmStatic
        fun isNotHopByHopHeader(s: String): Boolean =
            !"Connection".equals(s, ignoreCase = true) &&
            !"Keep-Alive".equals(s, ignoreCase = true) &&
            !"Proxy-Authenticate".equals(s, ignoreCase = true) &&
            !"Proxy-Authorization".equals(s, ignoreCase = true) &&
            !"TE".equals(s, ignoreCase = true) &&
            !"Trailers".equals(s, ignoreCase = true) &&
            !"Transfer-Encoding".equals(s, ignoreCase = true) &&
            !"Upgrade".equals(s, ignoreCase = true)
        
        @JvmField
        var appContext: Context? = null
        @JvmField
        var instantAppCache: Boolean? = null
        
        @Synchronized
        @JvmStatic
        fun isInstantApp2(context: Context): Boolean {
            
            val appContext = context.applicationContext
            // The cached answer is reused only while the same application context is passed in. A
            // different context or an empty cache recomputes it.
            if (CommonUtils.appContext == null || CommonUtils.appContext !== appContext || instantAppCache == null) {
                
                // Clearing the cache first means that if the probe throws anything other than
                // ClassNotFoundException, the next call tries again.
                instantAppCache = null
                // Newer platforms answer directly; older ones are probed through the runtime class
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    instantAppCache = appContext.packageManager.isInstantApp
                } else {
                    try {
                        context.classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime")
                        instantAppCache = true
                    } catch (e: ClassNotFoundException) {
                        instantAppCache = false
                    }
                }
                CommonUtils.appContext = appContext
            }
            return instantAppCache!!
        }
        
        @JvmStatic
        fun <T> createLazyWithMode(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
            lazy(mode, initializer)
        
        @JvmStatic
        fun <T> createSynchronizedLazy(initializer: () -> T): Lazy<T> =
            lazy(initializer)
        
        @JvmStatic
        fun checkNotEmpty(arg: String, s: String?) {
            // require throws IllegalArgumentException naming s when arg is empty.
            require(arg.isNotEmpty()) { "Argument '$s' cannot be empty" }
        }
        
        @JvmStatic
        fun checkNotNullOrEmpty(s: String?, s1: String?) {
            if (s == null || s.isEmpty()) throw IllegalArgumentException("Argument '$s1' cannot be null or empty")
        }
        
        
        @JvmStatic
        fun logFirebaseEvent(context: Context, s: String) {
            FirebaseAnalytics.getInstance(context).logEvent(s, null)
        }
    }
}
