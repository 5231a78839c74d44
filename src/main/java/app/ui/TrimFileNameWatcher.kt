/*
 * Keeps a file-name field limited to whitespace, word characters, hyphens, underscores and
 * parentheses by rewriting the text after each edit. Both modes apply the same cleanup, and the
 * before and during callbacks do nothing.
 */
package app.ui

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import java.util.regex.Pattern

class TrimFileNameWatcher(val mode: Int) : TextWatcher {
    override fun beforeTextChanged(
        text: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(editable: Editable?) {
        when (mode) {
            0 -> {
                if (editable != null) {
                    // Colons become hyphens first, then every run of other characters is removed,
                    // so a:b?c becomes a-b?c and then a-bc. The text is replaced only when it
                    // changed, and the replace re-enters afterTextChanged with already clean text,
                    // so the second pass changes nothing.
                    val matcher = Pattern.compile("[^\\s\\w\\-_()]*").matcher(
                        editable.toString().replace(':', '-')
                    )
                    val cleaned = matcher.replaceAll("")
                    if (cleaned != editable.toString()) {
                        editable.replace(
                            0,
                            editable.length,
                            SpannableStringBuilder(cleaned)
                        )
                    }
                }
            }
            else -> if (editable != null) {
                val matcher = Pattern.compile("[^\\s\\w\\-_()]*").matcher(
                    editable.toString().replace(':', '-')
                )
                val cleaned = matcher.replaceAll("")
                if (cleaned != editable.toString()) {
                    editable.replace(
                        0,
                        editable.length,
                        SpannableStringBuilder(cleaned)
                    )
                }
            }
        }
    }
}
