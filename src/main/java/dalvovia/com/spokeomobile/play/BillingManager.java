package dalvovia.com.spokeomobile.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.q;
import androidx.work.i_2;
import androidx.work.j;
import androidx.work.o;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.api.NetworkError;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.viewmodel.Event;

/**
 * Single holder of the billing client. It publishes SKU details, entitlement, purchase results,
 * store errors and user messages as observable values.
 */
@SuppressLint("SwitchIntDef")
public class BillingManager implements com.android.billingclient.api.f_2, c_2, h_2 {

    private static BillingManager instance;
    private Application application;
    private a_2 billingClient;
    private final q<List<SkuDetails>> skuDetailsData = new q<>();
    private final q<Boolean> entitlementData = new q<>(false);
    private final q<Event<Boolean>> purchaseResults = new q<>();
    private final q<Event<String>> storeErrors = new q<>();
    private final q<Event<String>> messages = new q<>();
    private boolean blocked;
    private Bundle pendingExtras;

    /**
     * The first Application passed in is kept; later arguments are ignored.
     */
    public static BillingManager getInstance(Application application) {
        if (instance == null) {
            instance = new BillingManager(application);
        }
        return instance;
    }

    private BillingManager(Application application) {
        this.application = application;
    }

    public LiveData<Event<String>> getStoreErrors() {
        return storeErrors;
    }

    LiveData<Boolean> getEntitlementData() {
        return entitlementData;
    }

    public LiveData<Event<Boolean>> getPurchaseResults() {
        return purchaseResults;
    }

    public LiveData<List<SkuDetails>> getSkuDetails() {
        return skuDetailsData;
    }

    public LiveData<Event<String>> getMessages() {
        return messages;
    }

    /**
     * initialize() must run first, because billingClient is only assigned there.
     */
    public boolean canPurchase() {
        return !blocked
                && com.google.firebase.remoteconfig.f_2.e().a("play_store_billing")
                && billingClient.a("subscriptions").a() == 0;
    }

    public boolean isSubscribed() {
        // An unset entitlement value counts as not subscribed.
        return entitlementData.a() != null ? entitlementData.a() : false;
    }

    /**
     * Each call builds a new client and reconnects; it also clears the blocked flag.
     */
    public void initialize() {
        blocked = false;
        a_2.a_3 builder = a_2.a(application);
        builder.a(this);
        builder.b();
        billingClient = builder.a();
        startConnection();
    }

    public void endConnection() {
        // Does nothing before initialize().
        if (billingClient != null && billingClient.b()) {
            billingClient.a();
        }
    }

    private void startConnection() {
        if (!billingClient.b()) {
            billingClient.a(this);
        }
    }

    private void querySkus() {
        g_2.a_2 queryBuilder = g_2.d();
        queryBuilder.a("subs");
        // Only these two subscription SKUs are queried; any new product must be listed here.
        queryBuilder.a(Arrays.asList("spk_month1_base_app_1", "spk_month3_base_app_1"));
        billingClient.a(queryBuilder.a(), this);
    }

    private void queryPurchases() {
        Purchase.a_2 queryBuilder = billingClient.b("subs");
        // On any nonzero result, the store error is posted and entitlement is left unchanged.
        if (queryBuilder.c() == 0) {
            handlePurchases(queryBuilder.b());
        } else {
            storeErrors.b(new Event<>(application.getString(R.string.billing_error_store)));
        }
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, Bundle extras) {
        d_2.a_2 purchaseFlowBuilder = d_2.j();
        purchaseFlowBuilder.a(skuDetails);
        billingClient.a(activity, purchaseFlowBuilder.a());
        // handlePurchases reads these extras later when sending the receipt; the next launch
        // overwrites them.
        pendingExtras = extras;
    }

    @Override
    public void b(e_2 billingResult, List<SkuDetails> skuDetailsList) {
        switch (billingResult.a()) {
            case 0:
                skuDetailsData.b(skuDetailsList);
                break;
            // After the reconnect attempt, control falls through so the store error is still
            // posted.
            case -1:
                startConnection();
                // fall through
            default:
                storeErrors.b(new Event<>(application.getString(R.string.billing_error_store)));
                break;
        }
    }

    @Override
    public void a(e_2 billingResult, List<Purchase> purchases) {
        // A null list returns before the result code is checked, so even errors are not reported.
        if (purchases == null) {
            return;
        }
        switch (billingResult.a()) {
            case 0:
                // Code 0 posts nothing here; entitlement changes only through handlePurchases
                // after queryPurchases.
                break;
            case 7:
                messages.b(new Event<>(application.getString(R.string.billing_error_owned)));
                break;
            case 1:
                purchaseResults.b(new Event<>(false));
                break;
            case -1:
                startConnection();
                // fall through
            default:
                storeErrors.b(new Event<>(application.getString(R.string.billing_error_store)));
                break;
        }
    }

    private void handlePurchases(List<Purchase> purchases) {
        // An empty purchase list reports failure and clears entitlement.
        if (purchases.isEmpty()) {
            purchaseResults.b(new Event<>(false));
            entitlementData.b(false);
        } else {
            for (Purchase purchase : purchases) {
                int state = purchase.c();
                // Only state 1 is acted on; purchases in any other state are skipped.
                switch (state) {
                    case 1:
                        // When g() is true, entitlement is set without sending a receipt.
                        // Otherwise the receipt is sent with any pending purchase extras.
                        if (purchase.g()) {
                            entitlementData.b(true);
                        } else {
                            Bundle extras = pendingExtras;
                            String type = null, criteria = null, url = null;
                            if (extras != null) {
                                type = extras.getString("purchase_type");
                                criteria = pendingExtras.getString("purchase_criteria");
                                url = pendingExtras.getString("purchase_url");
                            }
                            RestClient.processAndroidReceipt(application, purchase, criteria, type, url, response -> {
                                        try {
                                            JSONArray errors = response.getJSONArray("errors");
                                            // Only the first server error is shown.
                                            if (errors.length() > 0) {
                                                reportError(errors.getString(0));
                                            } else {
                                                purchaseResults.b(new Event<>(true));
                                                entitlementData.b(true);
                                            }
                                        } catch (JSONException ex) {
                                            reportError(null);
                                        }
                                    },
                                    error -> {
                                        // A NetworkError signs the user out instead of showing a
                                        // billing message.
                                        if (error instanceof NetworkError) {
                                            AppUtils.logOutAndShowSignin(application.getApplicationContext());
                                        } else {
                                            reportError(null);
                                        }
                                    }
                            );
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void a(e_2 billingResult) {
        if (billingResult.a() == 0) {
            querySkus();
            // Purchases are queried only while not yet subscribed.
            if (!isSubscribed()) {
                queryPurchases();
            }
        } else {
            storeErrors.b(new Event<>(application.getString(R.string.billing_error_store)));
        }
    }

    @Override
    public void a() {
    }

    private void reportError(String message) {

        // An empty or null message falls back to the generic billing error string.
        if (!TextUtils.isEmpty(message)) {
            Log.d("BillingManager", message);
            messages.b(new Event<>(message));
        } else {
            messages.b(new Event<>(application.getString(R.string.billing_error_api)));
        }

        // The retry work runs only with a network connection.
        androidx.work.c_2.a_2 constraintsBuilder = new androidx.work.c_2.a_2();
        constraintsBuilder.a(i_2.CONNECTED);
        androidx.work.c_2 constraints = constraintsBuilder.a();

        j.a_2 work = new j.a_2(BillingWorker.class);
        work.a(constraints);
        work.a(1L, TimeUnit.DAYS);
        work.a("BillingManager");

        o workManager = o.a(application);
        // The unique name with KEEP means repeated errors leave existing work in place instead of
        // adding another.
        workManager.a("BillingManager", androidx.work.f_2.KEEP, work.a());
    }
}
