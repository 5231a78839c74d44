package app.ralnovik.ui

import androidx.viewpager2.widget.ViewPager2

/**
 * Reposts itself after each scroll, so it keeps running until removed from the pager's callbacks.
 */
class AutoScrollTask(private val pager: ViewPager2, val mode: Int) : Runnable {

    override fun run() {
        when (mode) {

            // Alternates between the first two pages every 9 seconds

            0 -> {
                pager.scrollTo((pager.currentItem + 1) % 2)
                pager.postDelayed(this, 1000L * 9)
            }

            // Cycles through all pages of the adapter every 15 seconds

            else -> {
                // Wraps to 0 after the last page: with 3 pages it goes 0, 1, 2, 0. Needs a
                // non-null adapter with at least one item.
                pager.scrollTo((pager.currentItem + 1) % pager.adapter!!.itemCount)
                pager.postDelayed(this, 1000L * 15)
            }
        }
    }
}

/** Moves the pager to [item] with the page-change animation. */
private fun ViewPager2.scrollTo(item: Int) = setCurrentItem(item, true)
