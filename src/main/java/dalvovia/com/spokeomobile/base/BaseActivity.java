/*
 * Base for the app's screens. onCreate prepares the API endpoints, a ClipboardSearchViewModel and
 * analytics, then starts observing search events. Each resume tracks the screen and, when the rest
 * client holds a user email and the subclass allows it, hands a text clipboard to the view model.
 * A search event shows a non-cancelable dialog that opens a web search and counts it when
 * accepted. The class also hides the keyboard on touches outside a focused EditText, routes the
 * home button to back, and offers helpers that open person pages, searches and recent results in
 * WebViewActivity.
 */
package dalvovia.com.spokeomobile.base;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.ClipboardSearch;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.RecentSearch;
import dalvovia.com.spokeomobile.data.model.UsageCounters;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.viewmodel.ClipboardSearchViewModel;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The clipboard search dialog now on screen, kept so onStop can dismiss it.
     */
    private AlertDialog dialog;
    private ClipboardSearchViewModel searchViewModel;
    private AnalyticsUtils analytics;

    private void observeSearchResult() {
        // Delivery is tied to this activity's lifecycle, and events whose content comes back null
        // from getContentIfNotHandled show nothing.
        searchViewModel.getSearchEvent().observe(this, event -> {
            ClipboardSearch search = event.getContentIfNotHandled();
            if (search != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.search_dialog_title);
                // The query is wrapped in bold tags inside the chosen message. Only the phone
                // number message formats the query as a phone number; the others show it as it
                // came.
                builder.setMessage(Html.fromHtml(getString(search.getMessageRes(), "<b>"
                        + (search.getMessageRes() == R.string.search_dialog_message_number ?
                            PhoneFormatUtils.formatPhoneNumber(search.getQuery()) : search.getQuery())
                        + "</b>")));
                builder.setCancelable(false);
                // The lambda's dialog parameter shadows the field, so this dismisses the dialog
                // that was clicked.
                builder.setPositiveButton(R.string.search_dialog_ok, (dialog, which) -> {
                    dialog.dismiss();
                    openSearch(search.getQuery(), "");
                    UsageCounters.incrementSearches(getApplication(), null);
                    trackScreen("clip_search_started");
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> trackScreen("clip_search_cancelled"));
                dialog = builder.show();
                trackScreen("clip_search_dialog_shown");
            }
        });
    }

    public AnalyticsUtils getAnalytics() { return analytics; }

    public void openPersonPage(Contact contact) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("personId", contact.getPersonId());
        intent.putExtra("phone_number", contact.getPrimaryPhoneNumber());
        intent.putExtra("search_param", contact.getDisplayName());
        intent.putExtra("source", contact.getSource());
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A screen may be the first in its process (restored, or opened from a notification) and
        // build a service URL before any request has handed the host over.
        ApiEndpoints.init(this);
        super.onCreate(savedInstanceState);
        // The view model must exist before observeSearchResult runs here and before onResume calls
        // checkClipboard.
        searchViewModel = ViewModelProviders.of(this).get(ClipboardSearchViewModel.class);
        analytics = new AnalyticsUtils(this);
        observeSearchResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BaseActivity", this.getClass().getSimpleName() + " BaseActivity onResume");
        // An empty label makes trackScreen record a screen view under getScreenName instead of an
        // event.
        trackScreen("");
        checkClipboard();
    }

    protected abstract String getScreenName();

    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity on these screens passes through here, including openSearch and
        // openPersonPage, so any intent AppUtils treats as a web view intent gains the
        // failed_web_view flag.
        if (AppUtils.isWebViewIntent(intent, this)) {
            intent.putExtra("failed_web_view", true);
        }
        super.startActivity(intent);
    }

    private void trackScreen(String eventLabel) {
        // analytics is null until onCreate sets it, so tracking before then does nothing.
        if (analytics != null) {
            if (TextUtils.isEmpty(eventLabel)) {
                analytics.trackScreen(this, getScreenName());
            } else {
                analytics.trackEvent(eventLabel);
            }
        }
    }


    /**
     * Performs a search on the passed in number.
     *
     * @param number number.
     */
    public void openSearch(String number, String searchType) {
        // The query goes in search_param and the search type in suggest_param. The clipboard
        // dialog passes an empty type.
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra("search_param", number);
        intent.putExtra("suggest_param", searchType);
        startActivity(intent);
    }

    /**
     * Order of preference: a linked person opens their page, a positive id opens the stored
     * URL, and anything else is searched again.
     */
    public void openResult(RecentSearch result) {
        if (result.getPerson() != null) {
            openPersonPage(result.getPerson());
        } else if (result.idValue() > 0) {
            Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
            intent.putExtra("search_param", result.queryText());
            intent.putExtra("search_url", result.urlText());
            startActivity(intent);
        } else {
            openSearch(result.queryText(), result.getSearchType());
        }
    }

    private boolean hasTextClip(ClipboardManager clipboard) {
        // The checks run in order, so the description is only read once a clip exists. The result
        // is true only for plain text or HTML clips.
        return null != clipboard
                && clipboard.hasPrimaryClip()
                && null != clipboard.getPrimaryClipDescription()
                && (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                || clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML));
    }

    private void checkClipboard() {
        // With no stored email, or a subclass that returns false, the clipboard is never read.
        if (!TextUtils.isEmpty(RestClient.getInstanceDefault(this).getUserEmail())
                && shouldCheckClipboard()) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (hasTextClip(clipboard)) {
                searchViewModel.checkClipboard(clipboard);
            }
        }
    }

    /**
     * By default we will always check the Clipboard for a match
     *
     * @return true
     */
    protected boolean shouldCheckClipboard() {
        return true;
    }
}
