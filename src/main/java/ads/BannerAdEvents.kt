/*
 * Static no-op hooks for the banner ad view callbacks: every handler takes a nullable listener and
 * the ad info, plus the error for display failures, and returns without using them.
 */
package ads

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

// Handlers for banner ad view events; each one does nothing.
object BannerAdEvents {
    @JvmStatic
    fun onAdLoaded(lis: LevelPlayBannerAdViewListener?, adInfo: LevelPlayAdInfo) {}
    @JvmStatic
    fun onAdDisplayed(lis: LevelPlayBannerAdViewListener?, adInfo: LevelPlayAdInfo) {}
    @JvmStatic
    fun onAdDisplayFailed(lis: LevelPlayBannerAdViewListener?, adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {}
    @JvmStatic
    fun onAdClicked(lis: LevelPlayBannerAdViewListener?, adInfo: LevelPlayAdInfo) {}
    @JvmStatic
    fun onAdExpanded(lis: LevelPlayBannerAdViewListener?, adInfo: LevelPlayAdInfo) {}
    @JvmStatic
    fun onAdCollapsed(lis: LevelPlayBannerAdViewListener?, adInfo: LevelPlayAdInfo) {}
}
