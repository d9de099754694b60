package dalvovia.com.spokeomobile.activity.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.data.model.IntentRequest;
import dalvovia.com.spokeomobile.util.UrlUtils;
import dalvovia.com.spokeomobile.viewmodel.WebViewViewModel;
import dalvovia.com.spokeomobile.views.WebViewLoader;

/**
 * Shows a page of the app's web site (person profile, search results, terms and other direct
 * links) in a WebView driven by WebViewViewModel. The view model builds the URL from the launch
 * extras and routes purchase, phone, mail and opt-out links; this screen carries out what it
 * reports. On a device without a WebView (extra failed_web_view) no WebView is created and a
 * message is shown instead.
 */
public class WebViewActivity extends BaseActivity {

    private WebViewViewModel viewModel;
    private WebView webView;
    private WebViewLoader loader;
    private ProgressBar progressBar;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        loader = findViewById(R.id.web_view_loader);
        progressBar = findViewById(R.id.web_view_progress);
        errorView = findViewById(R.id.web_view_error);

        viewModel = ViewModelProviders.of(this).get(WebViewViewModel.class);
        viewModel.readArguments(getIntent().getExtras());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!TextUtils.isEmpty(viewModel.getTitleText())) {
                getSupportActionBar().setTitle(viewModel.getTitleText());
            }
        }

        observeViewModel();

        // The WebView is only created where the device has one; inflating it elsewhere throws.
        if (viewModel.isWebViewOk()) {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            FrameLayout container = findViewById(R.id.web_view_container);
            container.addView(webView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewModel.bindWebView(webView);
            viewModel.loadUrl();
        }
    }

    private void observeViewModel() {
        viewModel.getUrlEvents().observe(this, event -> {
            String url = event.getContentIfNotHandled();
            if (url != null && webView != null) {
                webView.loadUrl(url);
            }
        });

        // Search and profile pages show the loader until the page reports full progress.
        viewModel.getLoadingEvents().observe(this, loading -> loader.setLoading(loading));

        viewModel.getProgressEvents().observe(this, event -> {
            Boolean inProgress = event.getContentIfNotHandled();
            if (inProgress != null) {
                progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
                if (!inProgress) {
                    loader.setLoading(false);
                }
            }
        });

        // Sent when the device has no WebView: the loader stays off and the message shows.
        viewModel.getLoadFailedEvents().observe(this, loading -> {
            loader.setLoading(loading);
            progressBar.setVisibility(View.GONE);
            errorView.setText(R.string.web_view_unavailable);
            errorView.setVisibility(View.VISIBLE);
        });

        viewModel.getErrorEvents().observe(this, event -> {
            String type = event.getContentIfNotHandled();
            if (type != null) {
                loader.setLoading(false);
                progressBar.setVisibility(View.GONE);
                errorView.setText(R.string.web_view_error_text_one);
                errorView.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getNavigationEvents().observe(this, event -> {
            IntentRequest request = event.getContentIfNotHandled();
            if (request != null) {
                switch (request.getRequestType()) {
                    case upgrade:
                        getAnalytics().trackCategoryEvent("web_view_upgrade", request.getSource());
                        startActivity(request.getIntent());
                        break;
                    case action:
                        startActivity(request.getIntent());
                        break;
                    case finish:
                        finish();
                        break;
                }
            }
        });

        // Opt-out pages open in the browser.
        viewModel.getOptOutEvents().observe(this, event -> {
            String url = event.getContentIfNotHandled();
            if (url != null) {
                UrlUtils.openUrl(this, url);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a purchase made meanwhile changes how purchase links are routed.
        viewModel.setBillingState(SettingsManager.isFreeUser(this),
                RestClient.getInstanceDefault(this).getUserEmail());
        viewModel.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.close();
    }

    /**
     * Back steps back through the page history first. The page gone back to is left to the
     * WebView, so a redirect on it does not add a new history entry.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            viewModel.setSkipNextUrl(true);
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "WebView";
    }
}
