/*
 * Plain RecyclerView holder used by every adapter here, and open for subclassing.
 */
package app.ui2

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class GenericViewHolder(view: View) : RecyclerView.ViewHolder(view)
