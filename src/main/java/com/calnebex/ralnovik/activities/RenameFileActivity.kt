/*
 * Shows a rename dialog for the file whose path arrives in the absolutePath extra. The current
 * name, taken through getNameWithoutDots, is placed in the edit box, and a name watcher and a
 * focus listener are attached. The keyboard is requested shortly after focus is taken. The close,
 * cancel and OK buttons get RenameClickListener with index 0, 2's sibling 1 and 2 respectively.
 */
package com.calnebex.ralnovik.activities

import app.ui.RenameClickListener
import app.ui.ShowKeyboardAction
import app.ui.FocusListener
import app.ui.TrimFileNameWatcher
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.core.components.font.AppFontButton
import helpers.CoroutineHelper
import layouts.PanelViews
import utils.getNameWithoutDots
import com.calnebex.ralnovik.ViewLookup
import java.io.File

class RenameFileActivity : RalnoVikActivity() {
    /**
     * Lazy because it reads binding, which is only assigned in onCreate; touching it earlier
     * throws.
     */
    val nameEditText by lazy { binding.nameEdit }
    var file: File? = null
    private lateinit var binding: PanelViews
    /**
     * Matches a space followed by digits in parentheses, such as " (3)".
     */
    val duplicateSuffixRegex = " \\(\\d+\\)".toRegex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the layout and binds its views, failing on the first missing one
        val view = layoutInflater.inflate(2131558476, null, false)
        var id = 2131361953
        binding = run bind@{
            val cancelButton = ViewLookup.find(id, view) as AppFontButton? ?: return@bind null
            id = 2131362236
            ViewLookup.find(id, view) as LinearLayout? ?: return@bind null
            id = 2131362314
            val okButton = ViewLookup.find(id, view) as AppFontButton? ?: return@bind null
            id = 2131362401
            ViewLookup.find(id, view) as LinearLayout? ?: return@bind null
            id = 2131362402
            val nameEdit = ViewLookup.find(id, view) as EditText? ?: return@bind null
            id = 2131362562
            val closeButton = ViewLookup.find(id, view) as ImageButton? ?: return@bind null
            PanelViews(view as LinearLayout, cancelButton, okButton, nameEdit, closeButton)
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        setContentView(binding.root)
        // A touch outside the dialog window does not close the activity.
        setFinishOnTouchOutside(false)
        binding.closeButton.setOnClickListener(RenameClickListener(this, 0))

        // finish() does not end onCreate. With no extras, path becomes empty and the following
        // lines still run, so finish() is called again.
        val path = intent.extras?.getString("absolutePath", "") ?: finish().let { "" }
        if(path.isEmpty()) finish()

        file = File(path)
        file?.run {
            // Only an existing file gets its name prefilled; a missing file ends the activity.
            if(this.exists()) this.getNameWithoutDots().apply {
                nameEditText.setText(
                    this,
                    TextView.BufferType.EDITABLE
                )
            }
            else
                finish()
        }

        // The file-name sanitiser and the focus listener that hides the keyboard.
        nameEditText.addTextChangedListener(TrimFileNameWatcher(0))
        nameEditText.onFocusChangeListener = FocusListener(this, 0)
        nameEditText.requestFocus()
        // Runs ShowKeyboardAction for nameEditText after the 300L delay, once the focus request
        // above has been made.
        CoroutineHelper.launchDelayed(nameEditText, ShowKeyboardAction(this), 300L)

        binding.cancelButton.setOnClickListener(RenameClickListener(this, 1))
        binding.okButton.setOnClickListener(RenameClickListener(this, 2))
    }

}
