package app.ralnovik.ui2

import android.content.Context
import android.view.View
import com.calnebex.ralnovik.activities.MenuActivity
import java.io.File

/**
 * The pages the menu's ViewPager shows (library, projects, profile) and what the menu screen asks of them.
 */
interface MenuScreen {
    /** The page views, in tab order. */
    val pages: Array<View>

    /** Drops a deleted recording from the projects page. */
    fun removeFile(file: File, activity: MenuActivity)

    /** Brings the pages up to date with the account and the pack catalogue. */
    fun refreshItems(context: Context)

    /** Keeps the pages' content clear of the bottom panel of the given height. */
    fun applyBottomPadding(navbarBottom: Int)
}
