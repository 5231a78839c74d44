/*
 * Observer that switches the menu's view pager to the page index it receives; invoke forwards to
 * onChanged, and a null value throws.
 */
package app.ui

import app.observers.ValueObserver
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.components.ViewPager

internal class PageSelectListener(private val activity: MenuActivity) : ValueObserver<Int?> {
    override fun onChanged(value: Int?) {
        (activity.binding.viewPager as ViewPager).currentItem = value!!
    }

    override fun invoke(p1: Int?) {
        onChanged(p1)
    }
}
