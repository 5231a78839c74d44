package clicklisteners

import app.ui2.BannerViewHolder

import app.ralnovik.ui2.Side

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.datastore.preferences.protobuf.w0_2

import panels.PanelViews

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.material.datepicker.l_2
*/
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.SearchActivity
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.ralnovik.components.RenderPlayerItem
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import com.calnebex.ralnovik.components.effects.EffectsPanel
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.activities.ModActivity
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import com.yandex.div.core.view2.errors.ErrorView
import com.yandex.div.internal.widget.SelectView
import com.yandex.div.internal.widget.SwitchView
import com.yandex.div.internal.widget.menu.OverflowMenuWrapper
import com.yandex.mobile.ads.features.debugpanel.ui.IntegrationInspectorActivity
*/

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import endicons.ClearTextDelegate
import endicons.DropdownDelegate
import endicons.PasswordToggleDelegate
*/

import prefs.TutorialSettings

import analytics.AnalyticsLogger
import analytics.AnalyticsEvent

import app.ralnovik.views.MainBinding
import databinding.PatternEditorBinding
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import layouts.VoiceEditorViews
*/

import device.DeviceUtils

import dialogs.RewardDialog
import com.calnebex.server.activities.NetworkActivity
import com.calnebex.server.activities.PromocodesActivity
import com.calnebex.server.activities.PromocodesControlActivity

/**
 * One listener covers many buttons: kind selects the action, and target must be the type that kind
 * casts to or a ClassCastException is thrown.
 */
class ClickHandler(val target : Any?, val kind: Int) : View.OnClickListener  {
    override fun onClick(view: View) {
        when (kind) {
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
            0 -> {
                OverflowMenuWrapper.a(target as OverflowMenuWrapper, view);
            }
*/
            1 -> {
                val panelViews: PanelViews = target as PanelViews;
                val effectsPanel = panelViews.effectsPanel as EffectsPanel;
                effectsPanel.lockEffect = !effectsPanel.lockEffect;
            }
            2 -> {
                val activity: MainActivity = target as MainActivity;
                // The hint appears at most once per activity instance, and only while the main
                // tutorial has not been shown.
                if (!TutorialSettings.mainTutorial.isShown() && !activity.tutorialShown) {
                    activity.tutorialShown = true;
                    val binding: MainBinding = activity.binding;
                    val selector = binding.header.selector as SelectorLinearLayout;
                    // The hint text is built from the label of the currently selected header tab.
                    val childAt: View = selector.getChildAt(selector.selectIndex);
                    val tabView = childAt as TextView;
                    val tutorial: TutorialFrameLayout = binding.tutorial;
                    val string: String = activity.resources.getString(2131952005, tabView.text);
                    TutorialFrameLayout.showHint(tutorial, string, activity.tutorialAnchor(0), Side.TOP);
                }
            }
            3 -> {
                val binding: MainBinding = target as MainBinding;
                binding.actionButton.callOnClick();
            }
            4 -> {
                val activity: MenuActivity = target as MenuActivity;
                val pack: Pack? = activity.pack;
                // With no current pack the click does nothing.
                if (pack != null) {
                    activity.launchPack(
                        pack,
                        "library",
                        "free"
                    );
                }
            }
            5 -> {
                val searchActivity: SearchActivity = target as SearchActivity;
                searchActivity.finish();
            }
            6 -> {
                val editText: EditText = target as EditText;
                editText.text.clear();
            }
            7 -> {
                val startupActivity: StartupActivity = target as StartupActivity;
                startupActivity.checkConnectionAndLoad(true, true);
            }
            8 -> {
                val context: Context = target as Context
                // The banner click is tracked before the premium check, so it is logged in both
                // branches.
                AnalyticsLogger.trackEvent(
                    view.context,
                    AnalyticsEvent.ad_banner_clicked
                )
                // Premium users see a toast instead of the reward dialog.
                if (w0_2.q()) {
                    val message: CharSequence = "Premium is active"
                    Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()
                } else {
                    RewardDialog.show(context, true)
                }
            }
            9 -> {
                val holder: BannerViewHolder = target as BannerViewHolder;
                holder.itemView.context.startActivity(
                    Intent(holder.itemView.context, SearchActivity::class.java)
                        .putExtra("search", holder.title)
                );
            }
            10 -> {
                RenderPlayerItem.showPopupMenu(target as RenderPlayerItem, view);
            }
            11 -> {
                PatternEditorSheet.showSettingsPopup(target as PatternEditorSheet, view);
            }
            12 -> {
                val views: PatternEditorBinding = target as PatternEditorBinding;
                views.playButton.callOnClick();
            }
/* cut from the build: an app kind whose type is missing (layouts.VoiceEditorViews does not exist)
            13 -> {
                val views: VoiceEditorViews = target as VoiceEditorViews;
                views.doneButton.callOnClick();
            }
*/
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
            14 -> {
                val maxNativeAd = target as MaxNativeAd
                MaxNativeAdView.b(maxNativeAd, view)
            }
            15 -> {
                (target as l_2).J();
                throw NullPointerException()
            }
            16 -> {
                IntegrationInspectorActivity.d(target as IntegrationInspectorActivity, view)
            }
            17 -> {
                val delegate: ClearTextDelegate = this.target as ClearTextDelegate;
                val editText: EditText? = delegate.editText
                // With no attached EditText neither the text nor the icon state changes.
                if (editText != null) {
                    val editable: Editable? = editText.text
                    if (editable != null) {
                        editable.clear()
                    }
                    // The icon state is refreshed only after the text is cleared, so it reflects
                    // the empty field.
                    delegate.refreshIconState()
                }
            }
            18 -> {
                (target as DropdownDelegate).toggleDropdown()
            }
            19 -> {
                val delegate: PasswordToggleDelegate = target as PasswordToggleDelegate
                val editText = delegate.editText
                if (editText != null) {
                    // The selection end is read before the transformation method is swapped and
                    // restored afterwards. A negative value, meaning no selection, is not
                    // restored.
                    val selectionEnd: Int = editText.getSelectionEnd()
                    val current = delegate.editText
                    // Switches between masked and plain text. Masked means the current method is a
                    // PasswordTransformationMethod.
                    if (current != null && current.getTransformationMethod() is PasswordTransformationMethod) {
                        delegate.editText.setTransformationMethod(null)
                    } else {
                        delegate.editText.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    }
                    if (selectionEnd >= 0) {
                        delegate.editText.setSelection(selectionEnd)
                    }
                    delegate.refreshIconState()
                }
            }
            20 -> {
                ErrorView.a(target as ErrorView, view)
            }
*/
            21 -> {
                val context: Context = this.target as ModActivity
                DeviceUtils.openUrl(
                    context, String.format(
                        "market://details?id=%s", context.applicationContext.packageName
                    )
                )
            }
            // The server screens (com.calnebex.server.activities): repeat the test call, add a promo code,
            // check (25) or apply (26) the typed code (no code shows the hint again), cancel.
            23 -> (target as NetworkActivity).runTestCall(view as TextView)
            24 -> (target as PromocodesControlActivity).let { it.startActivity(Intent(it, PromocodesActivity::class.java)) }
            25, 26 -> (target as PromocodesActivity).let {
                val code = (it.codeInput.value as EditText?)?.text?.toString()?.trim()?.toLongOrNull() ?: 0L
                it.applyPromocode(code, kind == 26)
            }
            27 -> (target as PromocodesActivity).finish()
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
            22 -> {
                SelectView.d(target as SelectView, view)
            }
            else -> {
                // Every kind not listed above, including any above 22, is handled as a SwitchView.
                SwitchView.a(target as SwitchView, view)
            }
*/
        }

    }

}
