/*
 * Adapter with exactly two fixed items: the footer layout at position 0 and the spacer layout at
 * position 1. Each item fills the parent, has the given start and end margin, is centred
 * horizontally and gets the same click listener.
 */
package app.ralnovik.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.calnebex.ralnovik.R
import app.ui2.GenericViewHolder
import ui.ButtonClickListener

class SpacerAdapter(private val spacing: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // position % 2 maps position 0 to the footer type and position 1 to the spacer type.
        return position % 2
    }

    override fun getItemCount(): Int {
        return 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return (View.inflate(
            parent.context,
            if (viewType == 0) {
                R.layout.footer_easybeat
            } else {
                R.layout.item_spacer
            },
            null
        ) as RelativeLayout).apply {
            // RecyclerView.LayoutParams carries margins, and the RecyclerView reads them because
            // the inflated root has no parent params. Both layouts' roots must be RelativeLayout
            // for the cast above to succeed.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                setMarginStart(spacing)
                setMarginEnd(spacing)
            }
            gravity = Gravity.CENTER_HORIZONTAL
            setOnClickListener(ButtonClickListener(12))
        }.run(::GenericViewHolder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
