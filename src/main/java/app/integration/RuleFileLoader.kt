/*
 * Reads a binary file of named float tables, renames the tables through the rule aliases and
 * builds one RuleSet from them. For each card it then either applies a RuleTask to the card's
 * cached rule file right away, or downloads that file first and lets the task run on it. Data
 * flows from readTables to resolveAliases to the RuleSet constructor. A null result or a failure
 * at any of these steps ends load before any card is touched. The same card list also supplies the
 * tabs returned to the tabs UI.
 */
package app.integration

import com.yandex.div.core.view2.divs.tabs.DivTabsBinder
import com.yandex.div.internal.widget.tabs.BaseDivTabbedCardUi
import container.RuleTask
import guard.CrashGuard
import text.Charsets
import download.FileDownloadTask
import download.TabsSource
import rules.CacheDirs
import rules.FloatTable
import rules.RuleSet
import rules.RuleSpec
import util.StringHelper
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

class RuleFileLoader(

    val cards: ArrayList<RuleSpec>,

    ) : BaseDivTabbedCardUi.Input, TabsSource {

    override fun load(file: File) {
        val aliases = RuleSet.aliases
        val map = readTables(file)
        val converted = resolveAliases(map)
        var rs: RuleSet? = null
        // A failure in the RuleSet constructor is swallowed, and the null check below then stops
        // the whole load.
        if (converted != null) try {
            rs = RuleSet(converted as MutableMap<String?, FloatTable>)
        } catch (e: Exception) {
            // ignore
        }
        if (rs == null) return
        for (card in cards) {
            // The cache file name is built from the card name, an underscore, the card version and
            // the _rule suffix.
            val path = StringHelper.appendIntAndGet(StringBuilder().append(card.name).append('_'), card.version, "_rule")
            val url = card.url
            val task = RuleTask(16, card, rs)
            val dest = File(CacheDirs.dir(), path)
            // A download happens only when the card has a URL and no cached file exists. Otherwise
            // the task is applied to dest directly, even when dest is absent because url is null.
            if (url == null || dest.exists()) {
                task.applyTo(dest)
            } else {
                FileDownloadTask(url, dest, task).execute()
            }
        }
    }

    /**
     * Reads a little-endian file made of a 4-byte header length, a JSON header mapping
     * names to shapes, and the float data of each table in sorted name order.
     */
    private fun readTables(file: File): HashMap<String?, FloatTable>? {
        // If CrashGuard has disabled CacheDirs, reading is skipped and load does nothing.
        if (CrashGuard.isDisabled(CacheDirs::class.java)) return null
        return try {
            val fis = FileInputStream(file)
            val data = fis.use {
                // available() is taken as the whole file size, and the buffer is sized from it
                // before the full read.
                val size = fis.available()
                val dis = DataInputStream(fis)
                val bytes = ByteArray(size)
                dis.readFully(bytes)
                dis.close()
                bytes
            }
            val total = data.size
            // Files shorter than the 4-byte length prefix, or shorter than the prefix plus the
            // header length it declares, are rejected.
            if (total < 4) return null
            val headerBuf = ByteBuffer.wrap(data, 0, 4)
            headerBuf.order(ByteOrder.LITTLE_ENDIAN)
            val headerSize = headerBuf.int
            val dataStart = 4 + headerSize
            if (total < dataStart) return null
            val headerStr = String(data, 4, headerSize, Charsets.UTF_8)
            val json = JSONObject(headerStr)
            val names = json.names()
            val count = names.length()
            val keys = arrayOfNulls<String>(count)
            for (i in 0 until count) {
                keys[i] = names.getString(i)
            }
            // Table data is laid out in sorted name order, so the offsets are only right if the
            // keys are sorted first.
            if (keys.size > 1) {
                Arrays.sort(keys)
            }
            val tables = HashMap<String?, FloatTable>()
            var offset = dataStart
            for (key in keys) {
                if (key == null) continue
                val arr = json.getJSONArray(key)
                val rank = arr.length()
                val shape = IntArray(rank)
                // Each table takes the product of its dimensions in floats, at four bytes each. A
                // shape of [2, 3] reads 6 floats, or 24 bytes, and moves offset forward by 24. An
                // empty shape reads one float.
                var numFloats = 1
                for (r in 0 until rank) {
                    shape[r] = arr.getInt(r)
                    numFloats *= shape[r]
                }
                val numBytes = numFloats * 4
                val end = offset + numBytes
                // A table that runs past the end of the data rejects the whole file instead of
                // returning a partial map.
                if (end > total) {
                    return null
                }
                val bb = ByteBuffer.wrap(data, offset, numBytes)
                bb.order(ByteOrder.LITTLE_ENDIAN)
                val table = FloatTable(shape)
                val fb = bb.asFloatBuffer()
                fb[table.values, 0, numFloats]
                tables[key] = table
                offset = end
            }
            tables
        } catch (e: Exception) {
            return null
        } catch (e: Throwable) {
            CrashGuard.report(CacheDirs::class.java, e)
            return null
        }
    }

    /**
     * Copies the tables, replacing each aliased name with its alias; names without an alias keep
     * their key.
     */
    private fun resolveAliases(tables: Map<String?, FloatTable>?): HashMap<String?, FloatTable>? {
        if (tables == null) return null
        val result = HashMap<String?, FloatTable>()
        // If the alias lookup is disabled or throws, the tables are copied under their original
        // names.
        val aliases = if (!CrashGuard.isDisabled(RuleSet::class.java)) {
            try {
                RuleSet.aliases
            } catch (e: Throwable) {
                CrashGuard.report(RuleSet::class.java, e)
                null
            }
        } else null
        for ((key0, value) in tables) {
            var key = key0
            if (aliases != null && aliases.containsKey(key)) {
                key = aliases.get(key)
                // An alias that maps to null fails the whole conversion, which makes load stop.
                if (key == null) return null
            }
            // When two names resolve to the same key, only the entry put last is kept.
            result.put(key, value)
        }
        return result
    }

    override fun getTabs(): List<*> {
        return DivTabsBinder.a(cards)
    }
}
