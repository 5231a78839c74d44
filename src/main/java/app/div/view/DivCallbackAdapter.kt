package app.div.view

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.view.View
import androidx.viewpager2.widget.ViewPager2

/* cut from the build: library interfaces/members nothing in the app uses (DivKit, datatransport validators and factories)
import com.google.firebase.datatransport.TransportRegistrar
import com.yandex.div.core.Div2ImageStubProvider
import com.yandex.div.core.DivPreloader
import com.yandex.div.core.DivTooltipRestrictor
import com.yandex.div.core.DivViewConfig
import com.yandex.div.core.downloader.DivDownloader
import com.yandex.div.internal.parser.ListValidator
import com.yandex.div.internal.parser.ValueValidator
*/

import java.nio.charset.Charset
import java.util.ArrayList

import kotlin.math.abs

// Page transformer of the promo banner (transformPage) and depth fade of the menu pages (applyDepthFade).
class DivCallbackAdapter(
    val kind: Int,
) : ViewPager2.PageTransformer {
/* cut from the build: library interfaces/members nothing in the app uses (DivKit, datatransport validators and factories)
    O1.f_2, V4.y_2, B3.f_2, R0.l_2,
    Div2ImageStubProvider, DivPreloader.Callback, DivTooltipRestrictor, DivViewConfig,
    DivDownloader, Y1.i_2 {
*/

/* cut from the build: library interfaces/members nothing in the app uses (DivKit, datatransport validators and factories)
    // Checks a number against the bound selected by kind.
    override fun isValid(value: Any): Boolean = when (kind) {
        // Accepted ranges by kind: 2 takes a Double in 0..1 inclusive, 11 takes 1..100, 7 and 8
        // take only values above zero, and every other kind takes zero or more. A value of the
        // wrong boxed type throws ClassCastException.
        0 -> (value as Long) >= 0
        2 -> { val v = value as Double; v >= 0 && v <= 1 }
        3 -> (value as Long) >= 0
        4 -> (value as Long) >= 0
        7 -> (value as Long) > 0
        8 -> (value as Long) > 0
        9 -> (value as Long) >= 0
        10 -> (value as Long) >= 0
        11 -> { val v = value as Long; v > 0 && v <= 100 }
        12 -> (value as Long) >= 0
        13 -> (value as Long) >= 0
        else -> (value as Long) >= 0
    }

    /**
     * Every kind rejects an empty list, so a list is valid only with at least one element.
     */
    override fun isValid(list: List<Any>): Boolean = when (kind) {
        1 -> list.size >= 1
        5 -> list.size >= 1
        else -> list.size >= 1
    }

    override fun a(exception: Exception) = Unit

    override fun b(container: B3.y_2): Any = when (kind) {
        20 -> TransportRegistrar.c(container)
        21 -> TransportRegistrar.b(container)
        else -> TransportRegistrar.a(container)
    }

    // 15 encodes the value as UTF-8 bytes; otherwise reads the transport contexts that still have events.
    override fun apply(value: Any?): Any? = when (kind) {
        15 -> {
            // The charset is given explicitly so the bytes do not depend on the platform default.
            L3.a_2.a.k(value as K3.O0).toByteArray(Charset.forName("UTF-8"))
        }
        else -> {
            // The join with events keeps only contexts that have at least one event. DISTINCT
            // collapses the one row per event that the join would otherwise return.
            val cursor = (value as SQLiteDatabase).rawQuery(
                "SELECT distinct t._id, t.backend_name, t.priority, t.extras " +
                    "FROM transport_contexts AS t, events AS e " +
                    "WHERE e.context_id = t._id",
                arrayOf(),
            )
            try {
                val list = ArrayList<Any?>()
                while (cursor.moveToNext()) {
                    val builder = R1.j_2.a()
                    builder.G(cursor.getString(1))
                    builder.e = b2.a_2.b(cursor.getInt(2))
                    val string = cursor.getString(3)
                    // A null extras column stays null instead of being decoded. Flag 0 is
                    // Base64.DEFAULT.
                    builder.d = if (string == null) null else Base64.decode(string, 0)
                    list.add(builder.f())
                }
                list
            } finally {
                // The cursor is closed even when decoding or building a row throws.
                cursor.close()
            }
        }
    }

    override fun finish(result: Boolean) = DivPreloader.a(result)
*/
    override fun transformPage(view: View, position: Float) {
        val width = view.width
        when {
            position < -1 -> view.alpha = 0f          // fully offscreen left
            position <= 1 -> {                          // visible or adjacent
                // Scale follows |cos(|p|·π)| clamped at 0.9. For p = 0 it is 1, for p = 0.5 the
                // cosine is 0 so it clamps to 0.9, and for p = ±1 it is 1 again.
                val scaleX = maxOf(0.9f, Math.abs(Math.cos(Math.abs(position) * Math.PI)).toFloat())
                // With width 1000 and p = 0.5, the shift is -0.5·1000·0.1 = -50 px.
                view.translationX = (-position * width.toFloat()) * (1f - scaleX)
                view.scaleX = scaleX
                view.scaleY = scaleX
                // Maps scale 0.9..1 linearly onto alpha 0.6..1, so the smallest page is 60%
                // opaque.
                view.alpha = (1f - 0.6f) * (1f - (1f - scaleX) / (1f - 0.9f)) + 0.6f
            }
            else -> view.alpha = 0f            // offscreen right
        }
    }
    /**
     * A null view is ignored. With width 800 and position 0.5, this gives translationX 25, scale
     * 0.9375 and alpha 0.5.
     */
    fun applyDepthFade(view: View?, position: Float) {
        if (view != null) {
            val parallax = view.width * position / 16
            view.translationX = parallax
            view.scaleX = 1 - abs(position / 8)
            view.scaleY = 1 - abs(position / 8)
            view.alpha = 1 - abs(position)
        }
    }
}
