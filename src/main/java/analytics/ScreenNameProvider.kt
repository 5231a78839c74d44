package analytics

/** A screen that names itself for analytics (StyleActivity: "view_all_screen"). */
interface ScreenNameProvider {
    fun getScreenName(): String
}
