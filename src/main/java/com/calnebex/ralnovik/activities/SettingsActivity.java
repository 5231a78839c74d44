/*
 * Builds the settings screen, which has a close button, a launchpad vibration switch tied to
 * AppSettings, a privacy options button, and buttons to clear the cache and the projects. The
 * privacy button is visible only when consent information exists and reports that privacy options
 * are required; the reset button is always hidden. Buttons that are missing from the layout are
 * skipped. A reusable confirmation popup with yes and no buttons runs the given action when the
 * user confirms.
 */
package com.calnebex.ralnovik.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;
import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.ext.RalnoVikActivity;
import com.calnebex.core.components.FontTextView;

import unnamed.SettingsClickListener;
import unnamed.VibrationToggleListener;
import unnamed.PopupHelper;
import unnamed.PairClickListener;
import unnamed.ConsentManager;
import unnamed.IndexClickListener;
import unnamed.Action;
import unnamed.TargetClickListener;
import unnamed.AppSettings;

public final class SettingsActivity extends RalnoVikActivity {
  public static final int ZERO_VALUE = 0;

  public SettingsActivity() {
    super(2, false);
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    findViewById(R.id.title_close_button).setOnClickListener(new SettingsClickListener(this, 0));
    Switch vibrationSwitch;
    vibrationSwitch = findViewById(R.id.vibration_launchpad_enabler);
    // The switch starts from the stored setting, and the listener is attached after setChecked so
    // that this initial state does not fire it.
    vibrationSwitch.setChecked(AppSettings.vibrationLaunchpad.isEnabled());
    vibrationSwitch.setOnCheckedChangeListener(new VibrationToggleListener());
    final Button privacyBtn = findViewById(R.id.privacy_button);
    if (privacyBtn != null) {
      final ConsentInformation ci = ConsentManager.consentInformation;
      // A null consent object counts as not required, so the button stays hidden.
      boolean needsPrivacyOptions = ci != null
          && ci.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
      privacyBtn.setVisibility(needsPrivacyOptions ? View.VISIBLE : View.GONE);
      privacyBtn.setOnClickListener(new SettingsClickListener(this, 1));
    }
    Button btnReset = findViewById(R.id.reset_button);
    if (btnReset != null) {
      btnReset.setVisibility(View.GONE);
      btnReset.setOnClickListener(new IndexClickListener(12));
    }
    final Button btnClearCache = findViewById(R.id.clear_cache);
    if (btnClearCache != null) {
      btnClearCache.setOnClickListener(new SettingsClickListener(this, 2));
    }

    final Button btnClearProjects = findViewById(R.id.clear_projects);
    if (btnClearProjects != null) {
      btnClearProjects.setOnClickListener(new SettingsClickListener(this, 3));
    }
  }

  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    View view = findViewById(R.id.title_text);
    view.getClass();
    ((TextView) view).setText(getTitle());
  }

  public final void showConfirmDialog(int messageResId, Action onConfirm) {
    final View root = findViewById(android.R.id.content);
    // Without a content root there is nothing to anchor the popup to, so the action is neither
    // offered nor run.
    if (root == null) return;

    PopupHelper dialog = new PopupHelper(
        this,
        R.layout.popup_confirm,
        R.drawable.popup_window_background);
    dialog.setDimAmount(0.6f);

    ((FontTextView) dialog.getContentView().findViewById(R.id.confirm_text)).setText(messageResId);
    dialog.getContentView().findViewById(R.id.confirm_no).setOnClickListener(new TargetClickListener(dialog, 11));
    // The yes button receives both the dialog and the action.
    dialog.getContentView().findViewById(R.id.confirm_yes).setOnClickListener(new PairClickListener(4, dialog, onConfirm));

    // Registers the popup's observer with this activity's lifecycle.
    getLifecycle().addObserver(dialog.lifecycleObserver);

    dialog.showAt(
        Gravity.CENTER,
        root);
  }
}
