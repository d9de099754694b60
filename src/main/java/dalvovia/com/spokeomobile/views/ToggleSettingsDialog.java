/*
 * Alert dialog offering an on/off radio pair for one setting, labelled and preselected from the
 * SettingsItem. Picking the other button reports the choice to the ToggleListener as a boolean and
 * closes the dialog.
 */
package dalvovia.com.spokeomobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;

public class ToggleSettingsDialog extends AlertDialog implements RadioGroup.OnCheckedChangeListener {
  private ToggleListener listener;

  @SuppressLint("InflateParams")
  public ToggleSettingsDialog(Context context, SettingsItem setting, ToggleListener listener) {
    super(context);

    setTitle(setting.getTitle());

    LayoutInflater li = LayoutInflater.from(context);
    RadioGroup radioGroup = (RadioGroup) li.inflate(R.layout.dialog_settings_toggle, null);
    setView(radioGroup);

    RadioButton onButton = radioGroup.findViewById(R.id.settings_toggle_on);
    onButton.setText(setting.getOnText());
    RadioButton offButton = radioGroup.findViewById(R.id.settings_toggle_off);
    offButton.setText(setting.getOffText());

    // The initial check happens before the listener is attached, so opening the dialog does not
    // report a change.
    radioGroup.check(setting.isChecked() ? R.id.settings_toggle_on : R.id.settings_toggle_off);
    radioGroup.setOnCheckedChangeListener(this);

    this.listener = listener;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Only a real change reaches this method, so tapping the button that is already checked leaves
    // the dialog open. The listener may be null, and the dialog still dismisses.
    if (listener != null) {
      listener.onToggled(checkedId == R.id.settings_toggle_on);
    }
    dismiss();
  }

  public interface ToggleListener {
    void onToggled(boolean isChecked);
  }
}
