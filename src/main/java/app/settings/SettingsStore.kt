package app.settings

import app.billing.AppPrefs

/** The settings group of the app's preferences; the settings themselves are fields of [AppPrefs]. */
class SettingsStore(val prefs: AppPrefs)
