/*
 * Provides shared helpers for the billing code: fixed-width UTF-8 string fields inside byte
 * blocks, the datastore file path, and AES/CBC string encryption with Base64 output. The
 * encryption state is held in private fields and filled lazily: the cipher instance, the key read
 * from a raw resource, and a 16-byte IV kept in a file under filesDir. Both encrypt and decrypt
 * reuse those cached values, so text encrypted on one run decrypts on later runs as long as the IV
 * file stays in place. The remaining helpers are independent checks: a reflective lookup of the
 * platform emoji set, null checks for map entries, header-name validation and a required-Bundle
 * lookup.
 */
package app.billing

import android.content.Context
import android.os.Bundle
import android.util.Base64
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AppUtils {

    private var secretKey: SecretKeySpec? = null
    private var keyBytes: ByteArray? = null
    private var ivSpec: IvParameterSpec? = null
    private var ivBytes: ByteArray? = null
    private var cipher: Cipher? = null

    /**
     * Reads a zero-terminated field: the first zero byte inside the window cuts the length, then
     * the text is decoded as UTF-8 and trimmed. For example, bytes "ab",0 at offset 0 with length
     * 8 give len 2 and "ab". A leading zero, an all-blank field or a decode error all give null.
     */
    fun readString(offset: Int, length: Int, block: ByteArray): String? {
        var len = length
        for (i in offset until offset + len) {
            if (block[i].toInt() == 0) {
                len = i - offset
                break
            }
        }
        return try {
            if (len <= 0) null else String(block, offset, len, Charsets.UTF_8).trim { it <= ' ' }.takeIf { it.length >= 1 }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Counterpart of readString: null clears the field, and otherwise the text is copied and the
     * rest is zero-padded. Truncation counts bytes, not characters, so "héllo" with length 4 keeps
     * "h", both bytes of "é" and "l".
     */
    fun writeString(offset: Int, length: Int, text: String?, block: ByteArray) {
        if (text == null) {
            repeat(length) { i -> block[i + offset] = 0 }
            return
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        val writeCount = minOf(bytes.size, length)
        for (i in 0 until writeCount) block[i + offset] = bytes[i]
        for (i in writeCount until length) block[i + offset] = 0
    }

    /**
     * Only builds the path under filesDir/datastore; nothing is created on disk.
     */
    fun getDataStoreFile(context: Context, fileName: String) = context
        .applicationContext
        .filesDir
        .let { File(it, "datastore/$fileName") }

    /**
     * Synchronized because every call re-initializes the one shared Cipher, and an init from
     * another thread between init and doFinal would mix their states. NO_WRAP output is what
     * decrypt expects.
     */
    @Synchronized
    fun encrypt(context: Context, input: String): String {
        getCipher().init(
            Cipher.ENCRYPT_MODE,
            getSecretKey(context),
            getIvSpec(context)
        )

        val ciphered = getCipher().doFinal(
            input.toByteArray(Charsets.UTF_8)
        )

        return Base64.encodeToString(ciphered, Base64.NO_WRAP)
    }

    /**
     * Needs the same key and IV file that encrypt used; otherwise doFinal normally fails with a
     * padding error.
     */
    @Synchronized
    fun decrypt(context: Context, input: String): String {
        getCipher().init(
            Cipher.DECRYPT_MODE,
            getSecretKey(context),
            getIvSpec(context)
        )

        val bytes = Base64.decode(input, Base64.NO_WRAP)
        val decrypted = getCipher().doFinal(bytes)
        return String(decrypted, Charsets.UTF_8)
    }

    /**
     * The key bytes are read from the raw resource once and then cached. Their length must suit
     * AES (16, 24 or 32 bytes), or Cipher.init throws.
     */
    private fun getSecretKey(context: Context): SecretKeySpec {
        if (secretKey == null) {
            if (keyBytes == null)
                // raw resource holding the AES key bytes
                context.resources.openRawResource(2131886091).use {
                    keyBytes = it.readBytes()
                }

            secretKey = SecretKeySpec(
                keyBytes!!,
                "AES"
            )
        }

        return secretKey!!
    }

    /**
     * The IV is created once with 16 random bytes and written to iv.byt, so later runs reuse it.
     * An existing file is used as it stands.
     */
    private fun getIvSpec(context: Context): IvParameterSpec {
        if (ivSpec == null) {
            if (ivBytes == null) {
                val filesDir = context.filesDir
                val iv = File(filesDir, "iv.byt")

                if (iv.exists()) {
                    iv.inputStream().use {
                        ivBytes = it.readBytes()
                    }
                } else {
                    if (iv.createNewFile()) {
                        ivBytes = ByteArray(16)
                        SecureRandom().nextBytes(ivBytes)

                        iv.outputStream().use {
                            it.write(ivBytes!!)
                        }
                    } else throw IOException("File not created")
                }
            }

            ivSpec = IvParameterSpec(ivBytes!!)
        }

        return ivSpec!!
    }

    /**
     * One Cipher is created and reused; its callers serialize access through synchronization.
     */
    private fun getCipher(): Cipher {
        if (cipher == null) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        }

        return cipher!!
    }

    /**
     * Returns an empty set if the class or method is missing, the result is not a Set, any element
     * is not an IntArray, or any Throwable is raised.
     */
    fun getEmojiConsistencySet(): Set<*> {
        try {
            val cls = Class.forName("android.text.EmojiConsistency")
            val getMethod = cls.getMethod("getEmojiConsistencySet")
            val o = getMethod.invoke(null)
            val set: Set<*> = if (o is Set<*>) {
                o
            } else {
                return Collections.emptySet<Any>()
            }
            for (t in set) {
                if (t !is IntArray) return Collections.emptySet<Any>()
            }
            return set
        } catch (th: Throwable) {
            return Collections.emptySet<Any>()
        }
    }

    /**
     * The key is checked first, so when both are null only the key is reported.
     */
    fun checkEntry(key: Any?, value: Any?) {
        if (key == null) {
            throw NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw NullPointerException("null value in entry: " + key + "=null");
        }
    }

    /**
     * Accepts only visible ASCII (33..126), which rules out space, control characters, DEL and
     * non-ASCII. The hex code is padded to two digits, so a tab is reported as 0x09.
     */
    fun validateHeaderName(name: String) {
        require(name.length > 0) { "name is empty" }
        for (i in 0..<name.length) {
            val c = name[i]
            val codePoint: Int = c.code
            if (codePoint !in 33..126) {
                throw IllegalArgumentException(
                    "Unexpected char 0x${
                        codePoint.toString(
                            16
                        ).let { if (it.length < 2) "0$it" else it }
                    } at $i in header name: $name"
                )
            }
        }
    }

    /**
     * getBundle returns null both when the key is missing and when the value has another type;
     * either case becomes this exception.
     */
    fun Bundle.getRequiredBundle(key: String) : Bundle {
        return getBundle(key)
            ?: throw IllegalArgumentException(
                "No valid saved state was found for the key '$key'. " +
                        "It may be missing, null, or not of the expected type." + " " +
                        "This can occur if the value was saved with a different " +
                        "type or if the saved state was modified unexpectedly."
            )
    }

}
