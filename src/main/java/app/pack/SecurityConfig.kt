/*
 * Holds strings supplied by StringDelegates and offers two helpers: loading the native-lib library
 * with retries, and hashing bytes into a formatted string. Failures in both are recorded or
 * printed, not thrown.
 */
package app.pack

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.core.ext.StringDelegates
import java.security.MessageDigest

object SecurityConfig {

    private val code: String? by StringDelegates.lazyString
    private val mod: String? by StringDelegates.lazyString
    private val nj: String? by StringDelegates.lazyString
    private val nn: String? by StringDelegates.lazyString

    val sign_is_empty: String? by StringDelegates.lazyString
    val sign_not_correct: String? by StringDelegates.lazyString

    private val format: String? by StringDelegates.lazyFormat

    val signature: String? by StringDelegates.lazyString
    val sign: String? by StringDelegates.lazyString

    /**
     * Retries only on UnsatisfiedLinkError, so tries = 2 allows up to three attempts, each failure
     * recorded in Crashlytics; any other exception stops at once.
     */
    @JvmStatic
    fun loadNativeLib(tries: Int) {
        try {
            System.loadLibrary("native-lib")
        } catch (e: UnsatisfiedLinkError) {
            FirebaseCrashlytics.getInstance().recordException(e)

            if (tries > 0) {
                loadNativeLib(tries - 1)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    // Hashes the bytes with the algorithm in `code` and formats each byte with `format`.
    fun digest2(bytes: ByteArray?): String? {
        // Reads the delegated values once into locals, so the null checks hold for the rest of the
        // method.
        val pattern = format
        val algorithm = code
        // Returns null when the bytes, the algorithm or the pattern is missing, or when
        // getInstance or formatting throws.
        if (bytes != null && algorithm != null && pattern != null) {
            return try {
                val md = MessageDigest.getInstance(algorithm)
                md.update(bytes)

                // Each digest byte is formatted on its own and the pieces are joined with no
                // separator.
                md.digest().joinToString("") { pattern.format(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return null
    }
}
