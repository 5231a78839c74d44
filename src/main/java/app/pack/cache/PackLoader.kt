/*
 * Downloads pack images into a local file cache, decodes them into a bitmap held by the pack, and
 * reads a pack's server modification time with HEAD requests. ensureImageCached downloads only
 * while the pack's isDownloading flag is clear. decodeCachedImage decodes an existing file, or
 * calls ensureImageCached and then calls itself once the file exists. checkPackUpdate retries a
 * HEAD request and stores the parsed Last-Modified time in pack.updatedAt. The remaining string
 * and arithmetic helpers share no state with the loading code.
 */
package app.pack.cache

import app.server.await
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.server.ApiHolder
import okhttp3.Request
import okhttp3.Response
import com.calnebex.ralnovik.ext.Pack
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.TimeZone

object PackLoader {

/**
 * Mutates builder in argument order and returns nothing; compare appendFourAndGet, which also
 * returns the text.
 */
internal inline fun appendAll(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
    builder.append(first)
    builder.append(second)
    builder.append(third)
    builder.append(fourth)
}

fun isNotNull(value: Any?): Boolean = value != null

internal fun concatFour(first: String, second: String, third: String, fourth: String): String {
    return first + second + third + fourth
}

// Returns whether the file already existed before any download was attempted.
internal suspend fun ensureImageCached(pack: Pack, url: String, file: File, holder: ApiHolder?): Boolean {
    // Captured before any download, so a fresh successful download still returns false; callers
    // must check file.exists() again to learn whether the file is now there.
    val fileExists = file.exists()
    // A concurrent call that sees isDownloading returns at once without waiting for that download
    // to finish.
    if (fileExists || pack.isDownloading) {
        return fileExists
    }

    // Set before the holder check, which is why the null-holder path clears it again before
    // returning.
    pack.isDownloading = true
    if (holder == null) {
        pack.isDownloading = false
        return fileExists
    }

    try {
        val response = holder.service.loadImage(url)
        // An unsuccessful response writes nothing and raises nothing, so the file simply stays
        // absent.
        if (response.isSuccessful && response.body() != null) {
            FileOutputStream(file).use { fos ->
                fos.write(response.body()!!.bytes())
            }
        }
        response.body()?.close()
    } catch (e: IOException) {
        // Removes a partly written file so a later call does not treat it as a complete cached
        // image.
        file.delete()
        pack.isDownloading = false
        e.printStackTrace()
    }

    pack.isDownloading = false
    return fileExists
}

internal suspend fun checkPackUpdate(pack: Pack, packName: String, holder: ApiHolder?): LoadResult {
    if (holder == null) {
        return LoadResult.ERROR
    }

    try {
        val requestBuilder = Request.Builder()
        // No separator is inserted between baseUrl and packName, so the URL is exactly baseUrl +
        // packName + "/pack.base".
        requestBuilder.url("${holder.client.baseUrl}$packName/pack.base")
            .method("HEAD", null)

        val request = requestBuilder.build()
        // GMT matches the zone of HTTP date headers; parse reads from the start of the text, so
        // the trailing zone name in the header is left unread.
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")

        // Up to five HEAD attempts, half a second apart.
        var response: Response? = null
        var attempt = 0
        while (attempt < 5) {
            val current = holder.client.httpClient.newCall(request).await()
            if (current.isSuccessful) {
                response = current
                break
            }
            // This suspends without blocking the thread, so five failures cost about two seconds of waiting.
            delay(500)
            attempt += 1
        }

        // Reached after five unsuccessful attempts; no header is read in that case.
        if (response == null) {
            return LoadResult.ERROR
        }

        // A successful response without Last-Modified still yields ERROR and leaves updatedAt
        // unchanged.
        val lastModified = response.header("Last-Modified")
        if (lastModified != null) {
            // Text that does not fit the pattern throws ParseException, which is caught below and
            // also ends in ERROR.
            dateFormat.parse(lastModified)?.let {
                pack.updatedAt = it.time
                return LoadResult.SUCCESS
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: ParseException) {
        e.printStackTrace()
    }

    return LoadResult.ERROR
}

internal suspend fun decodeCachedImage(
    pack: Pack,
    url: String,
    file: File,
    holder: ApiHolder
) {
    // isLoaded is true only while a decode is running, so an overlapping call returns without
    // decoding twice.
    if (pack.isLoaded) {
        return
    }

    if (file.exists()) {
        val bitmapHolder = pack.lock
        if (bitmapHolder.value.get() == null) {
            pack.isLoaded = true
            // RGB_565 stores two bytes per pixel with no alpha, so a 100 by 100 image takes 20,000
            // bytes rather than 40,000 in ARGB_8888.
            val newBitmap = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
            )

            if (bitmapHolder.value.get() != newBitmap) {
                bitmapHolder.set(newBitmap)
            }

            pack.isLoaded = false
        }
        return
    }

    // The Boolean result is ignored, because it reports the state before the download.
    ensureImageCached(pack, url, file, holder)
    if (!file.exists()) {
        return
    }

    // The file now exists, so this call takes the decode branch and returns without recursing
    // further.
    decodeCachedImage(pack, url, file, holder)
}

/**
 * Example: (5 - 1) * 2 + 3 = 11.
 */
internal fun scaleOffset(value: Float, origin: Float, scale: Float, offset: Float): Float {
    return (value - origin) * scale + offset
}

internal fun scaleIntOffset(value: Int, multiplier: Int, divisor: Int, offset: Int): Int {
    // Multiplication happens before the truncating division and can overflow Int. Example: 7 * 3 /
    // 2 + 1 = 21 / 2 + 1 = 11.
    return value * multiplier / divisor + offset
}

internal fun hashMix(seed: Int, multiplier: Int, text: String): Int {
    // Sum and product wrap on Int overflow rather than failing.
    return (seed + text.hashCode()) * multiplier
}

internal fun unexpectedElement(iterator: Iterator<*>): ClassCastException {
    // Consumes one element, so an exhausted iterator throws NoSuchElementException here; the
    // ClassCastException is returned, not thrown.
    iterator.next()
    return ClassCastException()
}

internal fun joinWithChar(c: Char, text: String, suffix: String): String {
    // Output order is text, suffix, then c, which differs from the parameter order.
    return text + suffix + c
}

internal fun joinIntPair(first: Int, second: Int, text: String, separator: String): String {
    return text + first + separator + second
}

internal fun joinWithInt(value: Int, text: String, suffix: String): String {
    return text + value + suffix
}

internal fun appendLong(value: Long, text: String): String {
    return text + value
}

internal inline fun appendClassName(clazz: Class<*>, text: String): String {
    // Class.toString prefixes the name with "class " or "interface ".
    return text + clazz
}

internal fun joinMixed(first: String, count: Int, second: String, count2: Int, third: String): String {
    return first + count + second + count2 + third
}

internal fun concatTwo(first: String, second: String): String {
    return first + second
}

internal fun concatThree(first: String, second: String, third: String): String {
    return first + second + third
}

internal fun joinFour(first: String, second: String, third: String, fourth: String): String {
    return first + second + third + fourth
}

internal fun joinFive(first: String, second: String, third: String, fourth: String, fifth: String): String {
    return first + second + third + fourth + fifth
}

internal fun appendPairAndGet(first: String, second: String, builder: StringBuilder): String {
    // Mutates builder, so the returned text also contains whatever builder held before.
    return builder.append(first).append(second).toString()
}

internal fun appendIntAndGet(builder: StringBuilder, value: Int, suffix: String): String {
    return builder.append(value).append(suffix).toString()
}

internal inline fun toStringWith(builder: StringBuilder, text: String): String {
    // Reads builder without changing it, and puts text before its contents.
    return text + builder
}

internal fun appendFourAndGet(builder: StringBuilder, first: String, second: String, third: String, fourth: String): String {
    return builder.append(first).append(second).append(third).append(fourth).toString()
}

internal fun newBuilderWith(value: Int, text: String, suffix: String): StringBuilder {
    return StringBuilder(text).append(value).append(suffix)
}

internal fun newBuilderWithPair(text: String, first: Int, separator: String, second: Int, suffix: String): StringBuilder {
    // Example: text "(", 3, ",", 4, ")" gives "(3,4)".
    return StringBuilder(text).append(first).append(separator).append(second).append(suffix)
}

fun failIfNotNull(value: Any?) {
    // Any non-null value throws, whatever its type.
    if (value != null) {
        throw ClassCastException()
    }
}
}
