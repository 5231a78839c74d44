/*
 * Resolves one file of a pack from a Context and a kind number, building the path from
 * Pack2.getPackDir plus a fixed entry name. The first result is cached in value and returned on
 * later calls without looking at the context again.
 */
package app.pack

import android.content.Context
import java.io.File

class PackFile(val pack: Pack2, val kind: Int) {
    /**
     * If set before the first resolve, this overrides the derived path; once set, it is returned
     * as is.
     */
    var value: File? = null

    fun get(ctx: Context): File = resolve(ctx)

    /**
     * raw must be a Context, or the cast throws ClassCastException; any kind outside 0 to 4
     * resolves to the voice entry.
     */
    fun resolve(raw: Any): File =
        when (kind) {
            0 -> {
                val ctx = raw as Context
                value ?: let {
                    File(Pack2.getPackDir(ctx, pack.name), Pack2.BASE)
                }.also { value = it }
            }
            // Unlike the other kinds, this one recreates the folder with mkdir on every call if it
            // was removed, even when the path is cached.
            1 -> {
                val ctx = raw as Context
                (value ?: let {
                    Pack2.getPackDir(ctx, pack.name)
                }.also { value = it }).apply { if (!exists()) mkdir() }
            }

            2 -> {
                val ctx = raw as Context
                value ?: let {
                    File(Pack2.getPackDir(ctx, pack.name), Pack2.IMAGE)
                }.also { value = it }
            }

            3 -> {
                val ctx = raw as Context
                value ?: let {
                    File(Pack2.getPackDir(ctx, pack.name), Pack2.PREVIEW)
                }.also { value = it }
            }

            4 -> {
                val ctx = raw as Context
                value ?: run {
                    val dir = Pack2.getPackDir(ctx, pack.name)
                    File(dir, Pack2.SAVE)
                }.also { value = it }
            }

            else -> {
                val ctx = raw as Context
                value ?: run {
                    val dir = Pack2.getPackDir(ctx, pack.name)
                    File(dir, Pack2.VOICE)
                }.also { value = it }
            }
        }
}
