package app.ralnovik.ui

/**
 * The rows PromoAdapter can show; [value] is the row's view type.
 */
enum class PromoType(val value: Int) {
    /** The Easy Beat app banner (layout item_premium, opens the store page). */
    EASY_BEAT(0),

    /** The premium banner over the moving pack covers (opens the premium / reward dialog). */
    PREMIUM(1)
}
