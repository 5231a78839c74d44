/*
 * Each instance yields one view or action of its item when invoked, and views that take clicks get
 * their listener wired at that moment, so it is attached when the view is first obtained.
 */
package app.ralnovik.ui2

import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.popup.AnchoredPopup
import app.ui.ClickHandler
import clicks.TaggedClickListener
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.PlaytimeLayout
import com.calnebex.ralnovik.components.RenderPlayerItem
import tasks.ViewAction

/**
 * Lazy initializers for the views of a [RenderPlayerItem].
 *
 * 0: button, 1: text view, 2: playtime layout, 3: play button,
 * 4: share/rename/delete popup, 5: menu image button, else: stops playback.
 */
class RenderItemViewFactory(
    private val item: RenderPlayerItem,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> item.findViewById<Button>(2131362316).also { it.setOnClickListener(TaggedClickListener(1, item, it)) }

        1 -> item.findViewById<TextView>(2131362403)

        2 -> item.findViewById<PlaytimeLayout>(R.id.playtime)

        3 -> item.findViewById<PlayableButton>(R.id.play_button_id).apply {
            playAction = ViewAction(6, item, this)
            // Kind 6 falls through to the else branch, so this stop action stops the item's
            // playback and returns Unit.
            stopAction = RenderItemViewFactory(item, 6)
        }

        // Button actions 0, 1 and 2 match share, rename and delete; the safe calls skip any button
        // the popup layout lacks.
        4 -> AnchoredPopup(item.context, 2131558596, 2131231309).also { popup ->
            popup.contentView2.findViewById<Button>(R.id.share_button_id)?.setOnClickListener(RenderItemClickListener(item, popup, 0))
            popup.contentView2.findViewById<Button>(R.id.rename_button_id)?.setOnClickListener(RenderItemClickListener(item, popup, 1))
            popup.contentView2.findViewById<Button>(R.id.button_delete)?.setOnClickListener(RenderItemClickListener(item, popup, 2))
        }

        5 -> item.findViewById<ImageButton>(R.id.render_menu_image_view).also { it.setOnClickListener(ClickHandler(item, 10)) }

        else -> {
            item.stopPlayback()
            Unit
        }
    }
}
