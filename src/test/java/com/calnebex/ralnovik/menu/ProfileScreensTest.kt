/*
 * Robolectric tests that build the About, Settings and Search activities, press their views, and
 * check what they start, store or list. The About and Search tests read views and the intents each
 * click starts. The Settings tests flip the two switches, idle the main looper, then reopen the
 * screen to see the stored value read back. Search results are read straight from the result
 * list's PackListAdapter through names. The last test seeds recent-pack prefs and loads the pack
 * server's catalogue file before opening search with an extra, and restore puts the two switch
 * prefs back to true after each test.
 */
package com.calnebex.ralnovik.menu

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.AppPrefs
import app.billing.PackCatalog
import packserver.PackServer
import app.ui2.PackListAdapter
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AboutActivity
import com.calnebex.ralnovik.activities.SearchActivity
import com.calnebex.ralnovik.activities.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** About, Settings and Search: the screens the menu's profile page and banners open. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    /**
     * A getter, so each use returns the application Robolectric made for the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** The app's prefs outlive a test: put back the ones these tests change. */
    @After
    fun restore() {
        // settingsSwitchesStoreTheirPrefs ends with vibration off and smart clean on; without this
        // reset, later tests would start from those values.
        AppPrefs.vibrationEnabled.set(true)
        AppPrefs.smartCleanEnabled.set(true)
    }

    @Test
    fun aboutShowsVersionAndOpensStorePrivacyTerms() {
        // setup() takes the activity through create, start and resume, so the version text and
        // click listeners are in place before they are read.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.0", about.findViewById<TextView>(R.id.versionCode).text.toString())
        val links = mapOf(
            R.id.button_open_source to "https://play.google.com/store/apps/details?id=com.calnebex.ralnovik",
            R.id.button_findbugs to "https://vendor.example/privacy.html",
            R.id.button_our_website to "https://vendor.example/terms.html"
        )
        // nextStartedActivity pops the intent it returns, so each pass reads the intent from its
        // own click and not one left from the previous button.
        for ((id, url) in links) {
            about.findViewById<View>(id).performClick()
            val link = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals(url, link.dataString)
        }
        about.findViewById<View>(R.id.back_button).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun settingsSwitchesStoreTheirPrefs() {
        // Opposite starting states, so each click is seen to flip in its own direction: vibration
        // from true to false, smart clean from false to true.
        AppPrefs.vibrationEnabled.set(true)
        AppPrefs.smartCleanEnabled.set(false)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val vibration = settings.findViewById<Switch>(R.id.settings_swVibrationMode)
        val smartClean = settings.findViewById<Switch>(R.id.settings_swSmartTraffic)
        assertTrue(vibration.isChecked)
        assertFalse(smartClean.isChecked)
        vibration.performClick()
        smartClean.performClick()
        // The in-memory values change at the click itself, before the looper has run.
        assertFalse(AppPrefs.vibrationEnabled.get())
        assertTrue(AppPrefs.smartCleanEnabled.get())
        // Stored under the key the screen reads again.
        shadowOf(Looper.getMainLooper()).idle()
        // Read with a default of true, so false here can only come from a stored value and not
        // from a missing key.
        assertFalse(AppPrefs.getPreferences(app).getBoolean(AppPrefs.vibrationEnabled.key, true))
        // A second instance, built after the write, shows the switch off, so the screen reads the
        // same key it stored under.
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(reopened.findViewById<Switch>(R.id.settings_swVibrationMode).isChecked)
        settings.findViewById<View>(R.id.settings_ibBack).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun settingsDeleteDownloadedDataEmptiesFilesAndDownloadedPacks() {
        // One pack folder with a file in it, and the same name recorded as downloaded, so both
        // stores have something to clear.
        File(app.filesDir, "Sahara").mkdirs()
        File(app.filesDir, "Sahara/pack.base").writeText("base")
        AppPrefs.downloadedPacks.addItem("Sahara")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val delete = settings.findViewById<TextView>(R.id.settings_deleteData)
        assertEquals(settings.getString(R.string.settings_delete_data), delete.text.toString())
        delete.performClick()
        // Idling runs whatever the click posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // filesDir must be left with no entries at all, not merely without the pack folder.
        assertEquals(0, app.filesDir.listFiles()!!.size)
        assertTrue(AppPrefs.downloadedPacks.value.isEmpty())
    }

    /**
     * Reads the adapter's packs list rather than bound views, so the check covers every result the
     * adapter holds.
     */
    private fun names(search: SearchActivity) =
        (search.findViewById<RecyclerView>(R.id.search_rvResult).adapter as PackListAdapter).packs.map { it.name }

    @Test
    fun searchFiltersAndSortsAsTheUserTypes() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val all = names(search)
        // More than twenty names with an empty query shows that the whole catalogue is listed and
        // not a filtered subset.
        assertTrue(all.size > 20)
        val field = search.findViewById<EditText>(R.id.search_etSearch)
        field.setText("ra")
        // Name matches first (by where the name matches), then packs whose style matches (Trap).
        val found = names(search)
        // For "ra", Razor matches at the start of its name, so it comes first; Sahara and Sakura
        // both match at index 4 and tie, so only their set is checked.
        assertEquals("Razor", found[0])
        assertEquals(setOf("Sahara", "Sakura"), found.subList(1, 3).toSet())
        assertEquals(setOf("Bomb", "Halloween 2.0", "Fighter", "Tribe"), found.drop(3).toSet())
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.search_ibClear).visibility)
        search.findViewById<View>(R.id.search_ibClear).performClick()
        // Compared as sets, because clearing only has to restore the full list, whatever the
        // order.
        assertEquals(all.toSet(), names(search).toSet())
        // Not premium: the banner panel is placed at the bottom of the screen.
        assertNotNull(search.getSearchView().parent)
    }

    @Test
    fun searchOpensRecentPacksOldestFirstAndGroups() {
        val prefs = AppPrefs.getPreferences(app)
        // A string set keeps no order of its own, so the order is read back first and the times
        // string is built in that same order, keeping each time beside its name.
        prefs.edit().putStringSet("recent_packs_names", setOf("Bomb", "Aero", "Razor")).commit()
        val order = prefs.getStringSet("recent_packs_names", null)!!.toList()
        val times = mapOf("Bomb" to 30L, "Aero" to 10L, "Razor" to 20L)
        // If the set reads back as Bomb, Aero, Razor, the string is "30,10,20"; sorting by time
        // then gives Aero (10), Razor (20), Bomb (30).
        prefs.edit().putString("recent_packs_times", order.joinToString(",") { times[it].toString() }).commit()
        val recent = Intent(app, SearchActivity::class.java).putExtra("search", app.getString(R.string.search_with_search_text))
        assertEquals(listOf("Aero", "Razor", "Bomb"), names(Robolectric.buildActivity(SearchActivity::class.java, recent).setup().get()))

        // A group of the catalogue the pack server serves (saved as the app saves it, then loaded).
        File(PackServer.defaultRoot(), "packs/PackBase.json").copyTo(File(app.filesDir, "PackBase.json"))
        // Loading into PackCatalog lets a group name given as the search extra resolve to that
        // group's packs.
        PackCatalog.loadPacks(app)
        val group = Intent(app, SearchActivity::class.java).putExtra("search", "Featured")
        assertEquals(listOf("Sun Road", "Sahara"), names(Robolectric.buildActivity(SearchActivity::class.java, group).setup().get()))
    }
}
