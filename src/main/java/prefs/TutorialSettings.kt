package prefs

import app.billing.AppPrefs

/** The tutorials' state as the screens ask it. */
object TutorialSettings {
    val mainTutorial = MainTutorial

    /** The main screen's tutorial: shown while its run is on. */
    object MainTutorial {
        fun isShown(): Boolean = AppPrefs.tutorialRun.value
    }
}
