package app.billing

import android.content.Context
import cache.CacheEntry
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileWriter

/**
 * type 0 carries a JSON String result; any other type carries a Throwable.
 */
class PackCallback(
    val context: Context,
    val type: Int
) : CacheEntry {
    override fun onResult(result: Any?) {
        when (type) {
            0 -> {
                result as String

                val loaded = PackLoader.parse(context, result)
                if (loaded == null) PackLoader.loadFallback(context) else {
                    // Listeners of the old packSet move to the new one before it is replaced and
                    // run.
                    loaded.addOnLoaded(PackLoader.packSet.onLoaded)
                    PackLoader.packSet = loaded

                    loaded.onLoaded.run()

                    // Written only after a successful parse.
                    val file = File(context.filesDir, "PackBase.json")
                    FileWriter(file).use {
                        it.write(result)
                    }
                }
            }
            else -> {
                // Any failure is reported, then the fallback pack is loaded.
                result as Throwable

                FirebaseCrashlytics.getInstance()
                    .recordException(result)

                PackLoader.loadFallback(context)
            }
        }
    }

    override fun invoke(result: Any?) {
        when (type) {
            0 -> onResult(result as String)
            else -> onResult(result as Throwable)
        }
    }
}
