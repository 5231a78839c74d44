/*
 * Packs several one-argument callbacks into one class, with caseIndex choosing the branch and
 * first and second holding the objects each branch casts to its own types. Case 0 shows the voices
 * container again, stops voice playback and recording and refreshes the sheet's voices. Case 1
 * starts dragging a pattern cell, cases 2 and 3 run billing queries only when the Boolean argument
 * is true, and any other index passes the popup in first to an optional wrapped callback. Every
 * branch returns Unit, and captured values that don't match the branch's casts throw
 * ClassCastException.
 */
package app.editor

import android.view.View
import android.widget.LinearLayout
import app.billing.AppPrefs
import app.billing2.BillingDataStore
import app.billing2.BillingProduct
import app.popup.AnchoredPopup
import app.ui4.ViewDrawable
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.data.Audio
import helpers.CoroutineHelper
import pattern.editor.MapCell
import pattern.editor.PatternRevealAction

class SheetLambda(
    val caseIndex: Int,
    val first: Any?,
    val second: Any?
) : Function1<Any?, Any> {
    override fun invoke(arg: Any?): Any {
        when (caseIndex) {
            0 -> {
                val voicesContainer = first as LinearLayout
                val sheet = second as VoiceEditorSheet

                val it = arg as AnchoredPopup

                voicesContainer.visibility = View.VISIBLE
                val audio = Audio.instance
                audio.stopVoice()
                audio.stopVoiceRecord(true)
                sheet.refreshVoices()
            }

            1 -> {
                val recycler = first as PatternRecycler
                val _this = second as MapCell

                val cell = arg as ViewDrawable

                // Skips the cell that is already being dragged and cells that are not expanded.
                if (recycler.draggedCell != cell && _this.expanded) {

                    _this.setHolding(false)

                    val layoutWidth = _this.width

                    // Example: width 100, padding 10 and rightInset 20 give (100 − 20) × 5 − 20 =
                    // 380, which is added to startX.
                    val newWidth =
                        (layoutWidth - _this.padding * 2.0f) * 5.0f -
                                _this.rightInset

                    _this.targetX = _this.startX + newWidth

                    _this.animationStep = 25.0f
                    _this.applyTint(0.0f)

                    // Index of the only active step, or -1 when none or several are active
                    val states = _this.stepStates
                    // Example: [false, true, false] gives 1, [true, true] stops at i = 1 with -1,
                    // and all false leaves -1.
                    var count = 0
                    var lastActive = -1

                    for (i in states.indices) {
                        if (states[i]) {
                            count++
                            lastActive = i
                        }

                        if (count > 1) {
                            lastActive = -1
                            break
                        }
                    }

                    _this.previousIndex = lastActive

                    _this.refreshSize()

                    // Outside the tutorial, records the first long press and, until the pad has
                    // been edited, schedules the pattern reveal 300 ms later.
                    if (!AppPrefs.tutorialRun.get()) {
                        val longPressed = AppPrefs.padLongPressed
                        if (!longPressed.get()) {
                            longPressed.set(true)
                        }

                        val edited = AppPrefs.padEdited
                        if (!edited.get()) {
                            CoroutineHelper.runDelayed(
                                recycler,
                                PatternRevealAction(recycler, _this),
                                300L
                            )
                        }
                    }

                    recycler.targetHighlightAlpha = 120.0f

                    // Setting draggedCell makes the check above skip this cell on the next call.
                    recycler.draggedCell = _this

                    // Scrolling is locked and its speed set to zero while the cell is held.
                    recycler.scrollParams.isLocked = true
                    recycler.scrollParams.setSpeed(0.0f)

                    recycler.plusCell.visibility = View.GONE

                    val vibrationEnabled = AppPrefs.vibrationEnabled

                    if (vibrationEnabled.get()) {
                        recycler.performHapticFeedback(3)
                    }
                }
            }

            2 -> {
                val remover = first as BillingDataStore
                @Suppress("UNCHECKED_CAST")
                val skuList = second as ArrayList<BillingProduct>
                if (arg as Boolean) {
                    remover.queryProductDetails(skuList)
                }
            }

            3 -> {
                val queryRunner = first as BillingProduct
                val listener = second as BillingDataStore
                if (arg as Boolean) {
                    queryRunner.queryDetails(listener)
                }
            }

            else -> {
                val popup = first as AnchoredPopup
                // When wrapped is null nothing runs; it receives the captured popup, not the
                // argument.
                val wrapped = second as Function1<Any?, Any>?

                val it = arg as AnchoredPopup

                wrapped?.invoke(popup)
            }
        }
        return Unit
    }
}
