/*
 * Wraps the Play Billing client in one shared instance that connects, loads two subscription SKUs,
 * checks owned subscriptions and reports every outcome through LiveData streams. initialize()
 * builds a new client and connects, and onBillingSetupFinished then queries SKU details and,
 * unless entitlement is already true, the owned subscriptions. A purchased but unacknowledged
 * subscription is sent to the server as a receipt, together with the extras stored by
 * launchPurchaseFlow, and a reply without errors sets entitlement and a successful purchase
 * result. Receipt failures post a message and queue a BillingWorker retry a day later. initialize
 * must run before canPurchase, launchPurchaseFlow or any query, since billingClient is null until
 * then.
 */
package dalvovia.com.spokeomobile.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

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
 * Switches here use the raw billing response codes (0 OK, -1 service disconnected, 1 user
 * canceled, 7 item already owned), and the annotation silences the lint warning about switches
 * that do not cover every code.
 */
@SuppressLint("SwitchIntDef")
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Created on the first getInstance call, so the Application passed to later calls is ignored.
     */
    private static BillingManager instance;
    private Application application;
    private BillingClient billingClient;
    private final MutableLiveData<List<SkuDetails>> skuDetailsData = new MutableLiveData<>();
    /**
     * Starts as false, so isSubscribed stays false until a purchase query or an accepted receipt
     * sets it.
     */
    private final MutableLiveData<Boolean> entitlementData = new MutableLiveData<>(false);
    /**
     * Values are wrapped in Event so each consumer can take one once through
     * getContentIfNotHandled, as BillingWorker does.
     */
    private final MutableLiveData<Event<Boolean>> purchaseResults = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> storeErrors = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> messages = new MutableLiveData<>();
    /**
     * While set, canPurchase returns false; initialize clears it.
     */
    private boolean blocked;
    /**
     * Extras from the latest launchPurchaseFlow, read when an unacknowledged purchase's receipt is
     * sent; they are not cleared after use.
     */
    private Bundle pendingExtras;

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
     * All three must hold: not blocked, the remote config flag on, and the subscriptions feature
     * check returning 0 (OK).
     */
    public boolean canPurchase() {
        return !blocked
                && com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("play_store_billing")
                && billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;
    }

    public boolean isSubscribed() {
        // A null value is treated as not subscribed.
        return entitlementData.getValue() != null ? entitlementData.getValue() : false;
    }

    /**
     * Each call builds a fresh client, so a client closed by endConnection is replaced rather than
     * reused.
     */
    public void initialize() {
        blocked = false;
        BillingClient.Builder builder = BillingClient.newBuilder(application);
        builder.setListener(this);
        // The billing library requires pending purchases to be enabled before build.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        startConnection();
    }

    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    private void startConnection() {
        // Skips a second connect while connected; the result arrives in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    private void querySkus() {
        SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
        queryBuilder.setType("subs");
        // The details for these two subscription ids come back through onSkuDetailsResponse.
        queryBuilder.setSkusList(Arrays.asList("spk_month1_base_app_1", "spk_month3_base_app_1"));
        billingClient.querySkuDetailsAsync(queryBuilder.build(), this);
    }

    private void queryPurchases() {
        // Synchronous query; on 0 (OK) the list goes to handlePurchases, and any other code posts
        // the generic store error.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult.getResponseCode() == 0) {
            handlePurchases(purchasesResult.getPurchasesList());
        } else {
            storeErrors.setValue(new Event<>(application.getString(R.string.billing_error_store)));
        }
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, Bundle extras) {
        BillingFlowParams.Builder purchaseFlowBuilder = BillingFlowParams.newBuilder();
        purchaseFlowBuilder.setSkuDetails(skuDetails);
        billingClient.launchBillingFlow(activity, purchaseFlowBuilder.build());
        // The extras are stored after the flow starts; the purchase itself comes back later
        // through onPurchasesUpdated.
        pendingExtras = extras;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        switch (billingResult.getResponseCode()) {
            case 0:
                skuDetailsData.setValue(skuDetailsList);
                break;
            // On -1 (disconnected) it reconnects and then falls through, so the store error is
            // also posted.
            case -1:
                startConnection();
                // fall through
            default:
                storeErrors.setValue(new Event<>(application.getString(R.string.billing_error_store)));
                break;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list returns before the code is read, so nothing is posted for that result.
        if (purchases == null) {
            return;
        }
        switch (billingResult.getResponseCode()) {
            case 0:
                break;
            // 7 means the subscription is already owned, which is shown as a message rather than
            // an error.
            case 7:
                messages.setValue(new Event<>(application.getString(R.string.billing_error_owned)));
                break;
            // 1 means the user canceled, posted as a false purchase result.
            case 1:
                purchaseResults.setValue(new Event<>(false));
                break;
            case -1:
                startConnection();
                // fall through
            default:
                storeErrors.setValue(new Event<>(application.getString(R.string.billing_error_store)));
                break;
        }
    }

    private void handlePurchases(List<Purchase> purchases) {
        // An empty list posts a false purchase result and clears entitlement, which BillingWorker
        // treats as failure.
        if (purchases.isEmpty()) {
            purchaseResults.setValue(new Event<>(false));
            entitlementData.setValue(false);
        } else {
            for (Purchase purchase : purchases) {
                int state = purchase.getPurchaseState();
                switch (state) {
                    // State 1 is purchased; purchases in any other state are skipped.
                    case 1:
                        // When the purchase is acknowledged, entitlement is set without sending a receipt.
                        // Otherwise the receipt is sent with any pending purchase extras.
                        if (purchase.isAcknowledged()) {
                            entitlementData.setValue(true);
                        } else {
                            Bundle extras = pendingExtras;
                            String type = null, criteria = null, url = null;
                            if (extras != null) {
                                type = extras.getString("purchase_type");
                                criteria = pendingExtras.getString("purchase_criteria");
                                url = pendingExtras.getString("purchase_url");
                            }
                            // Note the argument order: criteria comes before type, and each is
                            // null when no extras were stored.
                            RestClient.processAndroidReceipt(application, purchase, criteria, type, url, response -> {
                                        try {
                                            // The reply must contain an errors array; a missing
                                            // key throws, which reports the generic error. Only
                                            // the first error string is shown.
                                            JSONArray errors = response.getJSONArray("errors");
                                            if (errors.length() > 0) {
                                                reportError(errors.getString(0));
                                            } else {
                                                purchaseResults.setValue(new Event<>(true));
                                                entitlementData.setValue(true);
                                            }
                                        } catch (JSONException ex) {
                                            reportError(null);
                                        }
                                    },
                                    error -> {
                                        // A NetworkError logs the user out and opens sign in
                                        // without scheduling a retry.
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
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            querySkus();
            // Owned subscriptions are queried only while not entitled, so a later initialize after
            // entitlement skips that query.
            if (!isSubscribed()) {
                queryPurchases();
            }
        } else {
            // A failed setup posts the store error without a retry.
            storeErrors.setValue(new Event<>(application.getString(R.string.billing_error_store)));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * A non-empty message is logged and shown as is; null or empty shows the generic API error.
     * Either way a retry is scheduled.
     */
    private void reportError(String message) {

        if (!TextUtils.isEmpty(message)) {
            Log.d("BillingManager", message);
            messages.setValue(new Event<>(message));
        } else {
            messages.setValue(new Event<>(application.getString(R.string.billing_error_api)));
        }

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(BillingWorker.class);
        work.setConstraints(constraints);
        // The retry waits one day and also needs a connected network before it runs.
        work.setInitialDelay(1L, TimeUnit.DAYS);
        work.addTag("BillingManager");

        WorkManager workManager = WorkManager.getInstance(application);
        // A unique name with KEEP means that while one retry is queued or running, more errors
        // neither add another nor restart its delay.
        workManager.enqueueUniqueWork("BillingManager", ExistingWorkPolicy.KEEP, work.build());
    }
}
