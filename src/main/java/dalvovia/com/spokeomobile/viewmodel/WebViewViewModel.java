/*
 * Drives a WebView screen. readArguments stores the launch parameters, and loadUrl publishes
 * either a direct URL or the site's wildcard endpoint plus a path built from those parameters.
 * bindWebView installs clients that turn page events into LiveData streams the screen observes.
 * shouldOverrideUrlLoading routes links: purchase links become billing or browser login requests,
 * tel/sms/mailto links become system intents, opt-out links become an opt-out event, and other
 * links load in place after checkProfileUrl fetches the name or email that later purchase requests
 * attach. open and close bracket the billing connection, and readArguments and setBillingState
 * must run before loading because they fill the fields read there.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;

import dalvovia.com.spokeomobile.activity.profile.BillingActivity;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.account.PersonSummary;
import dalvovia.com.spokeomobile.data.model.IntentRequest;
import dalvovia.com.spokeomobile.play.BillingManager;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.Constants;

public class WebViewViewModel extends BaseViewModel {

    private final MutableLiveData<Event<String>> urlEvents = new MutableLiveData<>();
    /**
     * Set only to false by readArguments when the caller reports that the WebView failed.
     */
    private final MutableLiveData<Boolean> loadFailedEvents = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingEvents = new MutableLiveData<>();
    private final MutableLiveData<Event<IntentRequest>> navigationEvents = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> progressEvents = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> errorEvents = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> optOutEvents = new MutableLiveData<>();

    private BillingManager billingManager;
    private String phoneNumber;
    private String personId;
    private String searchParam;
    private String suggestParam;
    private String directUrl;
    private String searchUrl;
    private String titleText;
    private String source;
    private boolean searchMode;
    private boolean freeUser;
    private String criteria;
    /**
     * Stays true unless readArguments sees failed_web_view, in which case none of the URL fields
     * are filled.
     */
    private boolean webViewOk = true;
    private PersonSummary nameInfo;
    private String lastProfileId;
    private String email;
    /**
     * When true, the next ordinary link is left for the WebView to load itself; the flag resets
     * after that one link.
     */
    private boolean skipNextUrl = false;

    public WebViewViewModel(Application app) {
        super(app);
        billingManager = BillingManager.getInstance(app);
    }

    /**
     * Picks the first non-empty source in this order: searchUrl, personId (skipped when source is
     * the third-party label), phoneNumber, then searchParam. For example, searchParam "John Smith"
     * with suggestParam "" gives "search?q=John+Smith&suggestion=". Only the searchParam branch
     * sets searchMode, which buildHideScript reads. If none of these is set, the result is "".
     */
    private String buildUrl() {
        String url = "";
        if (!TextUtils.isEmpty(searchUrl)) {
            url = searchUrl;
        } else if (!TextUtils.isEmpty(personId) && !source.equals(Constants.thirdPartyLabel)) {
            url = "people/profile/" + personId;
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            url = phoneNumber;
        } else if (!TextUtils.isEmpty(searchParam)) {
            try {
                url = "search?q=" + encode(searchParam) + "&suggestion=" + encode(suggestParam);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            searchMode = true;
        }
        // A single leading slash is removed so the path can be appended directly to the wildcard
        // endpoint, for example "/people/x" becomes "people/x".
        return url.replaceFirst("^/", "");
    }

    /**
     * Returns a javascript: URL that hides the first header element and the first footer-body
     * element, adds a style rule hiding flash alert actions and crouton links, then runs the
     * page-specific script. The try/catch keeps a missing element from stopping the rest, so
     * failures only log a console warning.
     */
    private String buildInjectScript() {
        return "javascript:(function() { "
                + "try { var headerElement = document.getElementsByTagName('header');"
                + " var footerBodyElement = document.getElementsByClassName('footer-body');"
                + " headerElement && headerElement.length > 0 && (headerElement[0].style.display='none');"
                + " footerBodyElement && footerBodyElement.length > 0 && (footerBodyElement[0].style.display='none');"
                + " var node = document.createElement('style');"
                + " node.innerHTML = '" + ".flash_alert_action { display: none;}" + " .crouton-link { display: none;}" + "';"
                + " document.body.appendChild(node); "
                + buildHideScript()
                + "} catch(error) { console.warn(error); }" + " })()";
    }

    /**
     * titleText takes priority over searchMode: a titled page never gets the search-result hiding.
     * A title outside the three listed cases yields an empty script.
     */
    private String buildHideScript() {
        String script = "";
        if (!TextUtils.isEmpty(titleText)) {
            switch (titleText) {
                case "Terms of Use":
                case "Privacy Policy":
                    script = "var navBar = document.getElementsByClassName('static-nav-bar');"
                    + " navBar && navBar.length > 0 && (navBar[0].style.display='none'); ";
                    break;
                case "About Us":
                    script = "var aboutUsElement1 = document.getElementsByClassName('css-y5pjuw');"
                        + " var aboutUsElement2 = document.getElementsByClassName('css-itwqiu');"
                        + " aboutUsElement1 && aboutUsElement1.length > 0 && (aboutUsElement1[0].style.display='none');"
                        + " aboutUsElement2 && aboutUsElement2.length > 0 && (aboutUsElement2[0].style.display='none'); ";
                    break;
                default:
            }
        } else if (searchMode) {
            script = "var scrollWrapper = document.getElementsByClassName('scroll-wrapper');"
                    + "  var briefSummary = document.getElementsByClassName('brief-summary');"
                    + " scrollWrapper && scrollWrapper.length > 0 && (scrollWrapper[0].style.display='none');"
                    + " briefSummary && briefSummary.length > 0 && (briefSummary[0].style.display='none'); ";
        }

        return script;
    }

    public void close() {
        billingManager.endConnection();
    }

    public LiveData<Event<String>> getUrlEvents() {
        return urlEvents;
    }

    public LiveData<Event<Boolean>> getProgressEvents() {
        return progressEvents;
    }

    public String getTitleText() {
        return titleText;
    }

    public LiveData<Event<IntentRequest>> getNavigationEvents() {
        return navigationEvents;
    }

    /**
     * A direct URL is published as is and never raises loadingEvents. Otherwise the wildcard
     * endpoint is combined with buildUrl(), which may also set searchMode before bindWebView
     * injects scripts.
     */
    public void loadUrl() {
        if (!TextUtils.isEmpty(directUrl)) {
            urlEvents.setValue(new Event<>(directUrl));
        } else {
            loadingEvents.setValue(true);
            String url = ApiEndpoints.getUrl(ApiEndpoints.ApiPath.wild_card);
            url += buildUrl();
            urlEvents.setValue(new Event<>(url));
        }
    }

    public LiveData<Boolean> getLoadingEvents() {
        return loadingEvents;
    }

    public LiveData<Boolean> getLoadFailedEvents() {
        return loadFailedEvents;
    }

    public void open() {
        billingManager.initialize();
    }

    public boolean isWebViewOk() {
        return webViewOk;
    }

    /**
     * Builds the in-app BillingActivity request from the link's query parameters. For example,
     * "…purchase?type=social&q=abc" gives purchase_type "email" and purchase_criteria "abc".
     * name_info and email are added only if checkProfileUrl has already filled them; its network
     * callbacks may not have completed yet.
     */
    private IntentRequest buildPurchaseRequest(String url) {
        Uri uri = Uri.parse(url);
        String type = uri.getQueryParameter("type");
        if (type != null && type.equals("social")) {
            type = "email";
        }
        Intent intent = new Intent(getApplication(), BillingActivity.class);
        intent.putExtra("purchase_type", type);
        intent.putExtra("purchase_criteria", uri.getQueryParameter("q"));
        intent.putExtra("purchase_url", uri.getQueryParameter("url"));
        if (nameInfo != null) {
            intent.putExtra("name_info", nameInfo.toDisplayString());
        }
        if (email != null) {
            intent.putExtra("email", email);
        }
        return new IntentRequest(intent, IntentRequest.RequestType.upgrade, type);
    }

    public LiveData<Event<String>> getOptOutEvents() {
        return optOutEvents;
    }

    public LiveData<Event<String>> getErrorEvents() {
        return errorEvents;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void bindWebView(WebView webView) {
        // Progress is shown as soon as the clients are attached, and hidden only when
        // onProgressChanged reports 100.
        progressEvents.setValue(new Event<>(true));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // The hiding script is re-run on every resource load, so elements that render late
                // are also hidden. Each run appends another style node.
                view.loadUrl(buildInjectScript());
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of the page's parts, ERROR_HOST_LOOKUP and these three descriptions are
                // ignored. Every other failure of the page itself reports "local".
                if (request.isForMainFrame() && error.getErrorCode() != WebViewClient.ERROR_HOST_LOOKUP && !error.getDescription().equals("net::ERR_INSUFFICIENT_RESOURCES") &&
                        !error.getDescription().equals("net::ERR_CACHE_MISS") && !error.getDescription().equals("net::ERR_FAILED")) {
                    errorEvents.setValue(new Event<>("local"));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only status 500 of the page itself reports "http". Other HTTP errors are ignored.
                if (request.isForMainFrame() && errorResponse.getStatusCode() == 500) {
                    errorEvents.setValue(new Event<>("http"));
                }
                // The super call comes after the check here, but before it in onReceivedError;
                // both only forward to WebViewClient.
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself. In every handled
                // branch this code loads the URL, redirects it or drops it.
                boolean handled = false;
                if (url.contains("purchase?")) {
                    // Free users who can buy in-app go to BillingActivity. Non-subscribers go
                    // through launchPurchase. Subscribers who are not in-app-eligible free users
                    // just load the purchase page.
                    if (freeUser && billingManager.canPurchase()) {
                        navigationEvents.setValue(new Event<>(buildPurchaseRequest(url)));
                    } else if (!billingManager.isSubscribed()) {
                        if (url.contains("product_upgrade") && url.contains("type=court")) {
                            launchPurchase(1, "", "court");
                        } else if (url.contains("product_upgrade") && url.contains("type=historical")) {
                            launchPurchase(2, "", "historical");
                        } else if (url.contains("pdf_purchase")) {
                            launchPurchase(3, url, "pdf");
                        } else if (url.contains("product_upgrade") || url.contains("purchase?")) {
                            launchPurchase(4, url, "upgrade");
                        }
                    } else {
                        view.loadUrl(url);
                    }
                    handled = true;
                } else if (url.startsWith("tel:")
                        || url.startsWith("sms:")
                        || url.startsWith("mailto:")) {
                    // tel: links open the dialer with ACTION_DIAL; sms: and mailto: links use
                    // ACTION_SENDTO.
                    Intent intent = new Intent(url.startsWith("tel")
                            ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(url));
                    navigationEvents.setValue(new Event<>(new IntentRequest(intent, IntentRequest.RequestType.action, "")));
                    handled = true;
                } else if (url.endsWith("/optout")) {
                    handled = true;
                    getAnalytics().trackEvent("optout_redirect");
                    optOutEvents.setValue(new Event<>(url + AppUtils.getAnalyticsQuery()));
                } else {
                    // Returning false lets the WebView load this one URL itself, without calling
                    // checkProfileUrl.
                    if (skipNextUrl) {
                        skipNextUrl = false;
                        return false;
                    } else {
                        checkProfileUrl(url);
                        view.loadUrl(url);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A window close from page script ends the screen through a finish request.
                navigationEvents.setValue(new Event<>(new IntentRequest(IntentRequest.RequestType.finish)));
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    progressEvents.setValue(new Event<>(false));
                }
            }
        });
    }

    /**
     * Runs only for free users who can buy in-app. nameInfo and email are cleared first, so a
     * purchase request never carries data from a different profile. The previous name is kept so a
     * repeat visit to the same profile can restore it without a network call.
     */
    private void checkProfileUrl(String url) {
        if (freeUser && billingManager.canPurchase()) {
            PersonSummary previousName = nameInfo;
            nameInfo = null;
            email = null;
            Uri uri = Uri.parse(url);
            // The email is decrypted asynchronously; until the response arrives, email stays null.
            // The callback also refreshes freeUser from the stored settings.
            if (url.contains("social/profile?") && url.contains("q=sw-")) {
                // find email value from q=sw- param
                RestClient.decryptEmail(uri.getQueryParameter("q"), getApplication(), response -> {
                        email = response.optString("email", null);
                        freeUser = getSettings().getBoolean(Constants.PrefKey.FreeUser);
                }, error -> {
                    Log.d("WebViewViewModel", error.toString());
                });
            } else {
                String shortUrl = url;
                if (url.contains("?")) {
                    shortUrl = url.substring(0, url.indexOf('?'));
                }
                String[] split = shortUrl.split("/p");
                int len = split.length;
                if (len > 1) {
                    String value;
                    try {
                        value = split[len - 1];
                        new BigInteger(value); // test if number
                    } catch (Exception e) {
                        return;
                    }
                    if (value.equals(lastProfileId) && previousName != null) {
                        nameInfo = previousName;
                    } else {
                        // lastProfileId is updated only on a successful response, so a failed
                        // fetch for an id is retried on the next visit.
                        RestClient.getTeaserProfile(value, getApplication(), response -> {
                            nameInfo = new PersonSummary(response);
                            lastProfileId = value;
                            freeUser = getSettings().getBoolean(Constants.PrefKey.FreeUser);
                        }, error -> {
                            Log.d("WebViewViewModel", error.toString());
                        });
                    }
                }
            }
        }
    }

    /**
     * On failed_web_view only the failure state is recorded and the URL fields keep their previous
     * values. The defaults of "" for suggest_param, source and search_url keep buildUrl's equals
     * and encode calls off null for those fields. search_param is trimmed only when non-empty.
     */
    public void readArguments(Bundle args) {
        if (args != null) {
            if (args.getBoolean("failed_web_view", false)) {
                loadFailedEvents.setValue(false);
                webViewOk = false;
            } else {
                phoneNumber = args.getString("phone_number");
                personId = args.getString("personId");
                searchParam = args.getString("search_param");
                suggestParam = args.getString("suggest_param", "");
                source = args.getString("source", "");
                searchUrl = args.getString("search_url", "");
                if (!TextUtils.isEmpty(searchParam)) {
                    searchParam = searchParam.trim();
                }
                directUrl = args.getString("direct_url");
                titleText = args.getString("title_text");
            }
        }
    }

    /**
     * freeUser decides between BillingActivity and browser purchases. criteria is appended to
     * every login purchase URL built by launchPurchase.
     */
    public void setBillingState(boolean freeUser, String criteria) {
        this.freeUser = freeUser;
        this.criteria = criteria;
    }

    public void setSkipNextUrl(boolean skip) {
        skipNextUrl = skip;
    }

    /**
     * Opens the purchase in a browser through ACTION_VIEW. Stage 3 (pdf) reuses the link with the
     * analytics query appended. The other stages wrap a purchase URL in the host's /login?url=
     * address. Since buildPurchaseUrl ends with "email=", the encoded criteria become the email
     * parameter's value.
     */
    void launchPurchase(int stage, String url, String type) {
        final String requestUrl;
        String encUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (stage == 3) { // pdf
            requestUrl = url + "&" + AppUtils.getAnalyticsQuery();
        } else {
            encUrl = "";
            // Only non-free users get the original link embedded, and for them stage 4 becomes 5.
            // Free users keep encUrl empty and fall through to the generic upgrade URL.
            if (!freeUser) {
                if (stage == 4) { // regular upgrade
                    stage = 5;
                }
                try {
                    // "%2C" is turned back into "," first so that encoding does not produce
                    // "%252C". For example, "…product_upgrade=1%2C2" ends up as
                    // "…product_upgrade%3D1%2C2".
                    encUrl = encode(url.replace("%2C", ",")); // encoded purchase url
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            requestUrl = "https://" + ApiEndpoints.getHost() + "/login?url=" + buildPurchaseUrl(stage, encUrl) + Uri.encode(criteria) + "&" + AppUtils.getAnalyticsQuery();
        }
        intent.setData(Uri.parse(requestUrl));
        navigationEvents.setValue(new Event<>(new IntentRequest(intent, IntentRequest.RequestType.upgrade, type)));
    }

    /**
     * URLEncoder uses form encoding, so spaces become "+" rather than "%20".
     */
    String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Stages 1 and 2 use fixed court and historical upgrade URLs with their separators already
     * percent-encoded. Stage 5 uses the caller's encoded link. Any other stage, in practice 4,
     * since launchPurchase handles stage 3 itself, gets the generic product upgrade URL.
     */
    private String buildPurchaseUrl(int stage, String encUrl) {
        final String url;
        switch (stage) {
            case 1:
                url = "https://"+ ApiEndpoints.getHost()+"%2Fpurchase%3Fproduct_upgrade=1%26type=court%26upgrade_without_search_criteria=1&email=";
                break;
            case 2:
                url = "https://"+ ApiEndpoints.getHost()+"%2Fpurchase%3Fproduct_upgrade=1%26type=historical%26upgrade_without_search_criteria=1&email=";
                break;
            case 5:
                url = encUrl + "&email=";
                break;
            default:
                url = "https://" + ApiEndpoints.getHost() + "/purchase%3Fproduct_upgrade%3D1&email=";
                break;
        }
        return url;
    }
}
