/*
 * Robolectric tests that build each screen through its whole start-up with setup(), press its
 * buttons, and then check what the activity shadow records. They check whether the screen is
 * finishing, its result code and the next intent it started, along with preference flags,
 * on-screen text and files on disk. Flags in AppPrefs carry across screens, so each test that
 * reads one sets it first, before building the screen. Each tested instance is built fresh,
 * because most screens finish after a single click.
 */
package com.calnebex.ralnovik.activities

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.billing.AppPrefs
import app.billing.PackCatalog
import android.view.View
import android.os.Environment
import android.os.Looper
import android.widget.EditText
import java.io.File
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnebex.ralnovik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screens from other versions: each opens when started and its buttons act. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionScreensTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Gives all five extras that the confirm screen shows. The tests call it again for each click
     * because the screen finishes after one choice.
     */
    private fun confirm() = Robolectric.buildActivity(ConfirmActivity::class.java,
        Intent(app, ConfirmActivity::class.java).putExtra("Title", "Delete?").putExtra("Text", "The beat goes.")
            .putExtra("Icon", android.R.drawable.ic_dialog_alert).putExtra("CancelText", "No").putExtra("OkText", "Yes"))
        .setup().get()

    @Test
    fun confirmShowsItsExtrasAndReturnsTheChoice() {
        val yes = confirm()
        assertEquals("Delete?", yes.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals("The beat goes.", yes.findViewById<TextView>(R.id.text).text.toString())
        assertEquals("No", yes.findViewById<Button>(R.id.cancel_button).text.toString())
        // The confirm button is expected to set RESULT_OK and finish. The cancel button sets
        // RESULT_CANCELED.
        yes.findViewById<Button>(R.id.confirm_button).performClick()
        assertTrue(yes.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(yes).resultCode)

        val no = confirm()
        no.findViewById<Button>(R.id.cancel_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).resultCode)
        // The close button in the title bar only needs to finish the screen; its result code is
        // not checked.
        val closed = confirm()
        closed.findViewById<android.view.View>(R.id.title_close_button).performClick()
        assertTrue(closed.isFinishing)
    }

    @Test
    fun estimateRateOpensThisAppsStorePageAndRemembersIt() {
        // Cleared first, so the check below shows that cancel leaves the flag unset.
        AppPrefs.reviewShown.value = false
        val later = Robolectric.buildActivity(EstimateActivity::class.java).setup().get()
        assertEquals(later.getString(R.string.estimate_title), later.findViewById<TextView>(R.id.title_text).text.toString())
        later.findViewById<Button>(R.id.estimate_cancel).performClick()
        assertTrue(later.isFinishing)
        // Only the rate button sets reviewShown; leaving with cancel keeps it false.
        assertFalse(AppPrefs.reviewShown.value)

        val rate = Robolectric.buildActivity(EstimateActivity::class.java).setup().get()
        rate.findViewById<Button>(R.id.estimate_rate).performClick()
        // nextStartedActivity takes the intent the screen started. Here it is a VIEW intent whose
        // data is this app's own store page.
        val store = shadowOf(rate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.calnebex.ralnovik", store.dataString)
        assertTrue(AppPrefs.reviewShown.value)
        assertTrue(rate.isFinishing)
    }

    @Test
    fun startTutorialStartsTheTutorialPackOrCancels() {
        // Set to true, this flag keeps the intro screen open with its buttons. The next test shows
        // that false forwards straight to the menu.
        AppPrefs.tutorialRun.value = true
        val intro = Robolectric.buildActivity(StartTutorialActivity::class.java).setup().get()
        assertEquals(intro.getString(R.string.start_tutorial_title), intro.findViewById<TextView>(R.id.tutorial_text).text.toString())
        intro.findViewById<Button>(R.id.start_button).performClick()
        val next = shadowOf(intro).nextStartedActivity
        // The tutorial pack is not downloaded yet: it goes through DownloadPack, in tutorial mode.
        assertEquals(DownloadPack::class.java.name, next.component!!.className)
        assertEquals("Sahara", next.getStringExtra("pack"))
        assertTrue(next.getBooleanExtra("isTutorial", false))
        // The same instance still takes the cancel click after it has started the download, and
        // then finishes.
        intro.findViewById<Button>(R.id.cancel_button).performClick()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun startTutorialForwardsToTheMenuOnceTheTutorialIsDone() {
        AppPrefs.tutorialRun.value = false
        val intro = Robolectric.buildActivity(StartTutorialActivity::class.java).setup().get()
        // With tutorialRun false, setup() alone starts MenuActivity and finishes the screen, with
        // no click.
        assertEquals(MenuActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun styleListsThePacksOfItsStyleFromTheCatalogue() {
        // first() throws on an empty map, so this test needs at least one style in the catalog.
        val style = PackCatalog.packSet.keys.first()
        val screen = Robolectric.buildActivity(StyleActivity::class.java,
            Intent(app, StyleActivity::class.java).putExtra("style", style)).setup().get()
        assertEquals(style, screen.title.toString())
        val list = screen.findViewById<RecyclerView>(R.id.packs_list)
        // The adapter's item count must equal the size of this style's pending list, which must
        // not be empty.
        val names = PackCatalog.packSet[style]!!.pending
        assertTrue(names.isNotEmpty())
        assertEquals(names.size, list.adapter!!.itemCount)
        assertTrue((list.layoutManager as GridLayoutManager).spanCount >= 2)

        // A style name missing from the catalog makes the screen finish at once.
        val unknown = Robolectric.buildActivity(StyleActivity::class.java,
            Intent(app, StyleActivity::class.java).putExtra("style", "no such style")).setup().get()
        assertTrue(unknown.isFinishing)

        // With no style extra at all, the screen stays open, hides the list and shows the
        // style_null view.
        val none = Robolectric.buildActivity(StyleActivity::class.java).setup().get()
        assertFalse(none.isFinishing)
        assertEquals(View.GONE, none.findViewById<View>(R.id.packs_list).visibility)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.style_null).visibility)
    }

    @Test
    fun saveAudioRenderCopiesTheRenderIntoTheChosenFolder() {
        // Writes a render of 2000 bytes, counting up and wrapping past 127, into the app's
        // external Music folder. The saved copy is later compared with this content.
        val render = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), app.getString(R.string.file_name))
        render.writeBytes(ByteArray(2000) { it.toByte() })
        val screen = Robolectric.buildActivity(SaveAudioRender::class.java,
            Intent(app, SaveAudioRender::class.java).putExtra("pack", "Sahara")).setup().get()
        // Runs the work posted to the main looper, so the path text and the folder list are filled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The screen is expected to start in RalnoVikRecords under the public Music folder.
        val records = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "RalnoVikRecords")
        val path = screen.findViewById<TextView>(R.id.path_text)
        assertEquals(records.absolutePath, path.text.toString())
        assertTrue(screen.findViewById<EditText>(R.id.file_name).hint.startsWith("Sahara "))

        // ".." goes up to the Music folder, then the RalnoVikRecords row goes back in.
        val list = screen.findViewById<RecyclerView>(R.id.folders_list)
        // Row 0 is the ".." entry, which moves the listing to the parent folder.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(records.parentFile!!.absolutePath, path.text.toString())
        // A manual measure and layout make the RecyclerView bind holders for the new listing.
        // Without it, findViewHolderForAdapterPosition can return null for these rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView as Button }
            .first { it.text == "RalnoVikRecords" }
        row.performClick()
        assertEquals(records.absolutePath, path.text.toString())

        screen.findViewById<EditText>(R.id.file_name).setText("beat1")
        screen.findViewById<Button>(R.id.save_button).performClick()
        // The typed name gets ".mp3" appended, and the file holds exactly the render's bytes.
        assertTrue(File(records, "beat1.mp3").readBytes().contentEquals(ByteArray(2000) { it.toByte() }))
        assertTrue(screen.isFinishing)
        // The render in app storage is removed once the copy is saved.
        assertFalse(render.exists())
    }
}
