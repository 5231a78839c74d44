/*
 * Runs one action on a PatternEditorSheet, chosen by caseIndex: popups built from resource ids, a
 * toggle of the default cell length, a pack lookup or resource integer arrays.
 */
package app.editor

import app.billing.PackCatalog
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet

class PatternSheetSupplier(
    val sheet: PatternEditorSheet,
    val caseIndex: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (caseIndex) {
            0 -> sheet.createSpeedPopup(2131558605)
            1 -> sheet.createSettingsPopup(2131558599)
            2 -> sheet.createSettingsPopup(2131558604)
            // Yields Unit so this branch also produces a value.
            3 -> {
                sheet.cellsMap.toggleDefaultLength()
                Unit
            }
            4 -> PackCatalog.findPack(sheet.packName)
            5 -> sheet.resources.getIntArray(2130903043)
            6 -> sheet.resources.getIntArray(2130903040)
            else -> sheet.createSpeedPopup(2131558600)
        }
    }
}
