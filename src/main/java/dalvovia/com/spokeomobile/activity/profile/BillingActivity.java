/*
 * Shows a purchase screen with a one-month and a three-month plan, and fills its views from a
 * BillingViewModel that is loaded from the launching intent's extras and is opened and closed with
 * the activity's resume and pause. LiveData observers push dialog content, both plan prices,
 * purchase outcomes, messages and store errors into the views. Each price is also kept in a field
 * so that switching plans through onPlanSelected can rebuild the terms text. The terms text
 * carries three tappable spans that open WebViewActivity. A purchase starts from onClick, and a
 * success marks the user as paid, sends a local broadcast and finishes the screen.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.viewmodel.BillingViewModel;
import dalvovia.com.spokeomobile.views.BillingPlanLayout;
import dalvovia.com.spokeomobile.views.TypefaceColorSpan;

public class BillingActivity extends BaseActivity
    implements BillingPlanLayout.OnPlanSelectListener {

  /**
   * Obtained through ViewModelProviders for this activity, so the same instance survives
   * configuration changes.
   */
  private BillingViewModel viewModel;

  /**
   * The view fields below are assigned by BillingActivity_ViewBinding when ButterKnife.bind runs
   * in onCreate, and are set back to null on unbind.
   */
  ImageView avatarView;
  TextView titleView;
  TextView nameInfoView;
  View nameView;
  View ownerView;
  View addressView;
  TextView updatedView;
  TextView result1View;
  TextView result2View;
  TextView result3View;
  TextView result4View;
  TextView result5View;
  TextView result6View;
  BillingPlanLayout oneMonthView;
  BillingPlanLayout threeMonthView;
  TextView termsView;

  /**
   * Latest prices from the view model observers. Each is null until its first value arrives, and
   * onPlanSelected reads them to rebuild the terms text.
   */
  private String monthlyPrice;
  private String threeMonthPrice;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_billing);
    // Must run after setContentView and before any code below touches the view fields, which are
    // null until this binds them.
    ButterKnife.bind(this);

    viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
    // getExtras can be null when the intent carries no extras, and it is passed through unchanged.
    viewModel.loadPurchaseDialog(getIntent().getExtras());

    // Preselects the three-month plan before the observers attach. When the quarterly price
    // arrives, its observer finds threeMonthView selected and writes the three-month terms.
    threeMonthView.select();
    setupActionBar();
    observeViewModel();
  }

  @Override
  protected String getScreenName() {
    return "Billing";
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with open in onResume, so the view model is open only between resume and pause.
    viewModel.close();
  }

  @Override
  public void onResume() {
    super.onResume();
    viewModel.open();
  }

  private void setupActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
          | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
      getSupportActionBar().setLogo(R.drawable.billing_title_icon);
    }
  }

  private void observeViewModel() {
    oneMonthView.setSelectListener(this);
    threeMonthView.setSelectListener(this);

    // Fills the header from each dialog state. The title and nameInfo are applied only when
    // non-null, so a null leaves the previous text in place.
    viewModel.getDialogState().observe(this, info -> {
      try {
        avatarView.setImageResource(info.avatarRes);

        if (info.title != null) {
          titleView.setText(info.title);
        }
        if (info.nameInfo != null) {
          nameInfoView.setVisibility(View.VISIBLE);
          nameInfoView.setText(info.nameInfo);
        }
        nameView.setVisibility(info.showName ? View.VISIBLE : View.GONE);
        ownerView.setVisibility(info.showOwner ? View.VISIBLE : View.GONE);
        addressView.setVisibility(info.showAddress ? View.VISIBLE : View.GONE);

        if (info.updatedNotice != null) {
          updatedView.setText(info.updatedNotice);
          updatedView.setVisibility(View.VISIBLE);
        } else {
          updatedView.setVisibility(View.GONE);
        }

        // The array from info.resultsRes must hold at least six entries. With fewer, the existing
        // entries are set in order and the first missing index throws, which the catch logs.
        // Example: four items fill rows one to four, then items[4] throws and rows five and six
        // stay unchanged.
        String[] items = getResources().getStringArray(info.resultsRes);
        result1View.setText(items[0]);
        result2View.setText(items[1]);
        result3View.setText(items[2]);
        result4View.setText(items[3]);
        result5View.setText(items[4]);
        result6View.setText(items[5]);
      } catch (ArrayIndexOutOfBoundsException e) {
        Log.e("BillingActivity", "Not enough items for Results May Include Section", e);
      }
    });

    // The plan label is updated on every price, but the terms are rewritten only while the
    // one-month plan is selected. The price is stored afterwards for onPlanSelected.
    viewModel.getMonthlyPrice().observe(this, price -> {
      oneMonthView.showOneMonthPlan(getString(R.string.billing_per_month, price));
      if (oneMonthView.isSelected()) {
        setTermsText(getString(R.string.billing_terms_one, price));
      }
      monthlyPrice = price;
    });

    viewModel.getQuarterlyPrice().observe(this, threePrice -> {
      threeMonthView.showThreeMonthPlan(getString(R.string.billing_per_3month, threePrice));
      if (threeMonthView.isSelected()) {
        setTermsText(getString(R.string.billing_terms_three, threePrice));
      }
      threeMonthPrice = threePrice;
    });

    // The wrapped Boolean is acted on only when getContentIfNotHandled returns true. A null or
    // false result does nothing here.
    viewModel.getPurchaseResults().observe(this, event -> {
      if (event != null) {
        Boolean success = event.getContentIfNotHandled();
        if (success != null && success) {
          // Logs the analytics event with the view model's extras, clears the FreeUser flag, sends
          // free_to_paid_event to local receivers, and then closes the screen.
          getAnalytics().logEvent("purchase_success", viewModel.getExtras());
          new SettingsManager(this).setFlag(Constants.PrefKey.FreeUser, false);
          LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("free_to_paid_event"));
          finish();
        }
      }
    });

    // Purchase messages appear as a long Snackbar anchored to termsView, while store errors below
    // go to a dialog instead.
    viewModel.getPurchaseMessages().observe(this, event -> {
      if (event != null) {
        String message = event.getContentIfNotHandled();
        if (message != null) {
          Snackbar.make(termsView, message, Snackbar.LENGTH_LONG).show();
        }
      }
    });

    viewModel.getStoreErrors().observe(this, event -> {
      if (event != null) {
        String message = event.getContentIfNotHandled();
        if (message != null) {
          showErrorDialog(message);
        }
      }
    });
  }

  /**
   * Builds the terms text with three clickable spans. The string must contain "Terms", "Privacy"
   * and "Plan", each followed by enough characters for the fixed span lengths of 12, 14 and 19,
   * and indexOf uses the first occurrence of each. Example: with "Terms" at index 30, the first
   * span covers indices 30 to 41.
   */
  private void setTermsText(String str) {
    SpannableStringBuilder span = new SpannableStringBuilder(str);
    int startIndex = str.indexOf("Terms");
    TypefaceColorSpan termsSpan =
        new TypefaceColorSpan(ResourcesCompat.getFont(this, R.font.roboto_regular), ContextCompat.getColor(this, R.color.link_blue)) {
          @Override
          public void onClick(View view) {
            Intent browser = new Intent(getBaseContext(), WebViewActivity.class);
            browser.putExtra("title_text", BillingActivity.this.getBaseContext().getString(R.string.terms_text));
            browser.putExtra("direct_url", BillingActivity.this.getBaseContext().getString(R.string.terms_link) + AppUtils.getAnalyticsQuery());
            BillingActivity.this.startActivity(browser);
          }
        };
    // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the span's end join the link, but not text
    // inserted at its start.
    span.setSpan(termsSpan, startIndex, startIndex + 12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

    int policyIndex = str.indexOf("Privacy");
    TypefaceColorSpan privacySpan =
        new TypefaceColorSpan(ResourcesCompat.getFont(this, R.font.roboto_regular), ContextCompat.getColor(this, R.color.link_blue)) {
          @Override
          public void onClick(View view) {
            Intent browser = new Intent(getBaseContext(), WebViewActivity.class);
            browser.putExtra("title_text", BillingActivity.this.getBaseContext().getString(R.string.privacy_text));
            browser.putExtra("direct_url", BillingActivity.this.getBaseContext().getString(R.string.privacy_link) + AppUtils.getAnalyticsQuery());
            BillingActivity.this.startActivity(browser);
          }
        };
    span.setSpan(privacySpan, policyIndex, policyIndex + 14, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

    int plansIndex = str.indexOf("Plan");
    TypefaceColorSpan plansSpan =
        new TypefaceColorSpan(ResourcesCompat.getFont(this, R.font.roboto_regular), ContextCompat.getColor(this, R.color.link_blue)) {
          @Override
          public void onClick(View view) {
            Intent browser = new Intent(getBaseContext(), WebViewActivity.class);
            browser.putExtra("title_text", BillingActivity.this.getBaseContext().getString(R.string.plans_title));
            // The checkout part is built when the link is tapped, so it follows the plan selected
            // at that moment, not the plan selected when the text was set.
            browser.putExtra("direct_url", BillingActivity.this.getBaseContext().getString(R.string.plans_link) +
                viewModel.buildCheckoutUrl(oneMonthView.isSelected()));
            BillingActivity.this.startActivity(browser);
          }
        };
    span.setSpan(plansSpan, plansIndex, plansIndex + 19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

    termsView.setText(span);
    // LinkMovementMethod makes the clickable spans respond to taps. Without it the text would only
    // be styled.
    termsView.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent color, so a tapped link shows no highlight background.
    termsView.setHighlightColor(Color.TRANSPARENT);
  }

  /**
   * Bound to the billing_see_now view by BillingActivity_ViewBinding. A false result from
   * startPurchase is shown as the already-owned error.
   */
  void onClick(View view) {
    if (!viewModel.startPurchase(this, oneMonthView.isSelected())) {
      showErrorDialog(getString(R.string.billing_error_owned));
    }
  }

  private void showErrorDialog(String error) {
    // Skips the dialog when the activity is already finishing.
    if (isFinishing()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(error);
    builder.setPositiveButton(android.R.string.ok, null);
    builder.show();
  }

  @Override
  public void onPlanSelected(BillingPlanLayout plan) {
    plan.select();
    if (plan.equals(oneMonthView)) {
      threeMonthView.deselect();
      setTermsText(getString(R.string.billing_terms_one, monthlyPrice));
    } else {
      oneMonthView.deselect();
      if (threeMonthPrice != null) {
        setTermsText(getString(R.string.billing_terms_three, threeMonthPrice));
      }
    }
  }
}
