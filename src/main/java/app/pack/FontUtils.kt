/*
 * Applies typefaces loaded from app assets to TextViews, either from a path named in a styled
 * attribute or from a fixed default asset path. Both routes go through loadTypeface, which keeps
 * one Typeface per asset path in a shared map guarded by that map's lock, so many views reuse the
 * same object.
 */
package app.pack

import android.content.res.AssetManager
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.calnebex.ralnovik.R

object FontUtils {
    /**
     * Holds only successful loads: a path that fails is never stored, so each later call tries to
     * create it again.
     */
    val typefaceCache = HashMap<String, Typeface?>()

    var defaultTypeface: Typeface? = null

    @JvmStatic
    fun applyAttrFont(view: TextView, attrs: AttributeSet?) = applyFont(view, attrs, 0, 0)

    // Sets the typeface named by the view's fontPath attribute (an asset path), if any
    @JvmStatic
    fun applyFont(view: TextView, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        if (attrs != null) {
            val typedArray =
                view.context.obtainStyledAttributes(attrs, R.styleable.FontText, defStyleAttr, defStyleRes)

            // Index 0 is the first attribute of the FontText styleable; when it is absent, null is
            // passed to setTypeface.
            val font = typedArray.getString(0)

            view.setTypeface(
                font?.let { loadTypeface(view.context.assets, it) }
            )

            typedArray.recycle()
        }
    }

    fun loadTypeface(assets: AssetManager, path: String): Typeface? =
        synchronized(typefaceCache) {
            if (!typefaceCache.containsKey(path)) {
                try {
                    val typeface = Typeface.createFromAsset(assets, path)
                    typefaceCache[path] = typeface
                    typeface
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                typefaceCache[path]
            }
        }

    @JvmStatic
    fun applyDefaultFont(view: TextView) {
        // Filled lazily on first use; if loading fails the field stays null, and the next call
        // tries the load again.
        if (defaultTypeface == null) {
            defaultTypeface = loadTypeface(view.context.assets, "fonts/app-font.ttf")
            view.typeface = defaultTypeface
        } else {
            view.typeface = defaultTypeface
        }
    }
}
