/*
 * Shows a contacts placeholder with three looks: a syncing state with a progress arc, an empty
 * state when READ_CONTACTS is granted, and an import prompt when it is not. The generated binding
 * fills the view fields, sends import button clicks to importNow and sends arc touches to
 * preventTouch. Callers pick the state with setSyncing or refreshState, feed progress through
 * setSyncProgress, and receive import taps through the Refreshable set with setGrantClickListener.
 */
package dalvovia.com.spokeomobile.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.triggertrap.seekarc.SeekArc;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.Refreshable;

public class ContactsSpinnerView extends RelativeLayout {
  /**
   * Package-private so the generated binding can assign them; they are null until ButterKnife.bind
   * runs in the constructor, and null again after unbind.
   */
  ImageView imageView;
  TextView textView;
  TextView infoView;
  Button importButton;
  TextView syncingView;
  TextView progressView;
  SeekArc seekArc;

  private Context context;

  private Refreshable grantClickListener;

  /**
   * Inflating with attachToRoot true returns the root, so this holds the view itself and
   * setSyncing hides or shows the whole component.
   */
  private View contentView;

  public ContactsSpinnerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (li != null) {
      contentView = li.inflate(R.layout.contacts_spinner_layout, this, true);
    }
    ButterKnife.bind(this, contentView);
  }

  private void showSyncing() {
    textView.setVisibility(GONE);
    infoView.setVisibility(GONE);
    importButton.setVisibility(GONE);

    syncingView.setVisibility(VISIBLE);
    progressView.setVisibility(VISIBLE);
    imageView.setImageResource(R.drawable.contacts_syncing);
    setImageTopMargin(context.getResources().getDimension(R.dimen.contacts_sync_margin));

    seekArc.setVisibility(VISIBLE);
    // Each sync starts the arc at zero; it is enabled here but still takes no touches because
    // preventTouch consumes them.
    seekArc.setProgress(0);
    seekArc.setEnabled(true);
  }

  public void setSyncProgress(int progress) {
    // The progress value is passed as the format argument of contacts_progress, so a value of 40
    // appears in the text and also moves the arc to 40.
    progressView.setText(context.getString(R.string.contacts_progress, progress));
    seekArc.setProgress(progress);
  }

  void importNow() {
    if (grantClickListener != null) {
      grantClickListener.refresh();
    }
  }

  public void setGrantClickListener(Refreshable listener) {
    grantClickListener = listener;
  }

  public void setSyncing(boolean isSyncing) {
    if (isSyncing) {
      contentView.setVisibility(VISIBLE);
      showSyncing();
    } else {
      contentView.setVisibility(GONE);
    }
  }

  /**
   * Returned from the arc's touch listener; true consumes every touch, so the user cannot drag the
   * arc and only setSyncProgress moves it.
   */
  boolean preventTouch() {
    return true;
  }

  public void refreshState() {
    textView.setVisibility(VISIBLE);
    infoView.setVisibility(VISIBLE);
    syncingView.setVisibility(GONE);
    progressView.setVisibility(GONE);

    // The permission decides the idle look: granted shows the empty message with no import button
    // and no arc, while denied shows the import prompt with a disabled arc at zero.
    if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
      imageView.setImageResource(R.drawable.contacts_empty);
      setImageTopMargin(context.getResources().getDimension(R.dimen.contacts_empty_margin));
      textView.setText(R.string.contacts_empty);
      infoView.setText(R.string.contacts_empty_info);
      importButton.setVisibility(GONE);

      seekArc.setVisibility(GONE);
    } else {
      imageView.setImageResource(R.drawable.contacts_sync);
      setImageTopMargin(context.getResources().getDimension(R.dimen.contacts_sync_margin));
      textView.setText(R.string.contacts_sync);
      infoView.setText(R.string.contacts_sync_info);
      importButton.setVisibility(VISIBLE);

      seekArc.setVisibility(VISIBLE);
      seekArc.setProgress(0);
      seekArc.setEnabled(false);
    }
  }

  private void setImageTopMargin(float margin) {
    try {
      // LayoutParams is RelativeLayout's nested type; if the image's parent gives another kind,
      // the cast fails and the margin change is skipped with a warning. The dimension is
      // truncated, so 24.7 px becomes 24.
      LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
      lp.topMargin = (int) margin;
      imageView.setLayoutParams(lp);
    } catch (ClassCastException ex) {
      Log.w("ContactsSpinnerView", ex);
    }
  }
}
