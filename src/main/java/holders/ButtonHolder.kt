package holders

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView

/** A folder row of SaveAudioRender's folder list: one button. */
class ButtonHolder(button: Button) : RecyclerView.ViewHolder(button)
