package app.editor

import android.content.IntentSender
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
import com.calnebex.core.CalnebexActivity
import helpers.CoroutineHelper
import pattern.editor.MapCell
import pattern.editor.PatternRevealAction
import update.AppUpdater
import update.UpdateInstallListener

/**
 * Dispatches on caseIndex and casts first, second and arg differently for each case, so callers
 * must pass the matching types or a ClassCastException follows. Always returns Unit.
 */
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

                // Does nothing when this cell is already the dragged one or is not expanded.
                if (recycler.draggedCell != cell && _this.expanded) {

                    _this.setHolding(false)

                    val layoutWidth = _this.width

                    // Width 100, padding 10 and rightInset 20 give (100 - 20) * 5 - 20 = 380.
                    val newWidth =
                        (layoutWidth - _this.padding * 2.0f) * 5.0f -
                                _this.rightInset

                    _this.targetX = _this.startX + newWidth

                    _this.animationStep = 25.0f
                    _this.applyTint(0.0f)

                    // Index of the only active step, or -1 when none or several are active
                    val states = _this.stepStates
                    var count = 0
                    var lastActive = -1

                    for (i in states.indices) {
                        if (states[i]) {
                            count++
                            lastActive = i
                        }

                        // Checked after each element, so the scan stops at the second active step.
                        // For example, [F,T,F] gives 1 and [T,T,F] gives -1.
                        if (count > 1) {
                            lastActive = -1
                            break
                        }
                    }

                    _this.previousIndex = lastActive

                    _this.refreshSize()

                    // Outside the tutorial, the first long press is recorded. Until the pad has
                    // been edited, a reveal also runs 300 ms later.
                    if (!AppPrefs.tutorialRun.get()) {
                        val longPressed = AppPrefs.padLongPressed
                        if (!longPressed.get()) {
                            longPressed.set(true)
                        }

                        val edited = AppPrefs.padEdited
                        if (!edited.get()) {
                            CoroutineHelper.runDelayed(
                                recycler,
                                PatternRevealAction(recycler, _this, null),
                                300L
                            )
                        }
                    }

                    recycler.targetHighlightAlpha = 120.0f

                    recycler.draggedCell = _this

                    // Locking the scroll and zeroing its speed keeps the list still while the cell
                    // is dragged.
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
                val skuList = second as ArrayList<*>
                // Cases 2 and 3 run their query only when the argument is true.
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

            4 -> {
                val updateManager = first as g3.d_2
                val activity = second as CalnebexActivity
                val info = arg as g3.a_2
                try {
                    when {
                        info.b == 11 -> {
                            updateManager.a()
                        }

                        info.a == 2 -> {
                            val immediateAllowed = info.a(g3.l_2(1)) != null

                            if (!immediateAllowed) {
                                val listener = UpdateInstallListener(updateManager)
                                synchronized(updateManager) {
                                    updateManager.b.a(listener)
                                }
                            }

                            val updateRequest = g3.l_2(if (immediateAllowed) 1 else 0)

                            // info.e is set before launching, so one info object starts at most
                            // one flow.
                            if (info.a(updateRequest) != null && !info.e) {
                                info.e = true
                                // The activity receives the result under request code 1234.
                                activity.startIntentSenderForResult(
                                    info.a(updateRequest).intentSender,
                                    1234, null, 0, 0, 0, null
                                )
                            }

                            AppUpdater.flowStarted = true
                        }
                    }
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }

            5 -> {
                val h = first as u7.c_2
                val exec = second as com.ironsource.environment.thread.a_2
                val t = arg as Throwable
                h.c.removeCallbacks(exec)
            }

            else -> {
                val popup = first as AnchoredPopup
                val wrapped = second as Function1<Any?, Any>?

                val it = arg as AnchoredPopup

                val window = popup.window
                val showing = window.isShowing

                val gap = System.currentTimeMillis()

                // The wrapped callback, if present, receives this popup rather than the argument.
                wrapped?.invoke(popup)
            }
        }
        return Unit
    }
}
