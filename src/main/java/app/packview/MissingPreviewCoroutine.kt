package app.packview

import android.widget.Toast
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.packview.PackView
import kotlinx.coroutines.CoroutineScope

/** Offline with no cached preview: says so and redraws the tile (its play icon stays). */
class MissingPreviewCoroutine(private val view: PackView) {

    operator fun invoke(scope: CoroutineScope) {
        Toast.makeText(view.context, R.string.no_internet, Toast.LENGTH_SHORT).show()
        view.invalidate()
    }
}
