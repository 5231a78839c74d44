package app.ads2

/** The app's ad placements; each provider maps every one of them to one ad unit. */
enum class AdType {
    Rewarded,
    PaidPackRewarded,
    ExpandPatternRewarded,
    ExitMainActivity,
    ReturnToPack,
    GetGiftPack,
    TutorialEnd,
    SaveRecord,
    BannerMenu,
    BannerMain
}
