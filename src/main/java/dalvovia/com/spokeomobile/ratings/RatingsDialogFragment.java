/*
 * Shows a rating prompt in a full-width, title-less dialog with three bound buttons. "Good" swaps
 * the prompt panel for a follow-up panel and keeps the dialog open. "Bad" opens
 * SubmitFeedbackActivity for a result and dismisses only when that screen returns OK. "Rate" marks
 * the app as rated, opens the store listing (market URI first, web URL as fallback) and dismisses.
 * Views are wired in onViewCreated, settings and analytics are created in onActivityCreated, and
 * each dismissal adds one rating attempt.
 */
package dalvovia.com.spokeomobile.ratings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import java.lang.reflect.Field;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.RatingPopupUtils;
import dalvovia.com.spokeomobile.util.UrlUtils;

public class RatingsDialogFragment extends DialogFragment {
  /**
   * Both panels are assigned by RatingsDialogFragment_ViewBinding, and onGood toggles between
   * them, so they are null until onViewCreated has bound them.
   */
  View ratingsPopup;
  View ratingsGoodPopup;

  private SettingsManager settings;
  private AnalyticsUtils analytics;

  public RatingsDialogFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout must contain ratings_popup, ratings_good_popup, ratings_good, ratings_bad and
    // ratings_rate, or the binding throws when it looks them up.
    return inflater.inflate(R.layout.ratings_popup, container);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (getDialog() != null) {
      // The window exists only once the dialog is created, so the width is forced to match the
      // parent here and the height follows the content.
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.d("RatingsDialogFragment", "onViewCreated");
    ButterKnife.bind(this, view);
  }
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // settings and analytics are set only here, and onRate relies on both being non-null.
    settings = new SettingsManager(requireContext());
    analytics = new AnalyticsUtils(requireContext());
    analytics.trackEvent("feedback_requested");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature must run before the window gets content, so the title bar is removed here,
    // before the fragment's view is attached.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  protected void onGood() {
    ratingsPopup.setVisibility(View.GONE);
    ratingsGoodPopup.setVisibility(View.VISIBLE);
  }
  protected void onBad() {
    // Request code 1 is the value onActivityResult checks before dismissing.
    startActivityForResult(new Intent(getContext(), SubmitFeedbackActivity.class), 1);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only an OK result from the feedback screen reaches dismiss(); backing out of that screen leaves
    // the dialog as it is.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      dismiss();
    }
  }

  protected void onRate() {
    analytics.trackEvent("feedback_rated");
    // The preference is cleared before any launch attempt, so it stays cleared even when the store
    // app is missing and the web fallback is used.
    settings.setBoolean(Constants.PrefKey.UserHasNotRatedApp, false);
    Uri uri = Uri.parse("market://details?id=" + requireContext().getPackageName());
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older devices get the same flags
    // without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    } else {
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    }
    try {
      startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      UrlUtils.openUrl(requireContext(), "http://play.google.com/store/apps/details?id=" + requireContext().getPackageName());
    }
    // Runs after either launch path, which also triggers onDismiss and its attempt count.
    dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Every path that ends in onDismiss adds one attempt, whether it comes from rating, an OK
    // feedback result or the user closing the dialog.
    RatingPopupUtils.incrementRatingAttempts(getContext());
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // Sets the dialog's private shown flags through reflection before adding it
    try {
      Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
      Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
      dismissed.setAccessible(true);
      shownByMe.setAccessible(true);
      dismissed.setBoolean(this, false);
      shownByMe.setBoolean(this, true);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // A missing field is only printed, and the transaction below still runs.
      e.printStackTrace();
    }
    FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    // commitAllowingStateLoss does not throw when the host's state is already saved, unlike
    // commit(), but the added dialog may then be lost on restore.
    ft.commitAllowingStateLoss();
  }
}
