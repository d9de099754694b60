package dalvovia.com.spokeomobile.play;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Play Store as a test answers for it. On a device the Play Billing client talks to the store
 * app; here the client the app builds (BillingClient.newBuilder(...).build()) is one that the test
 * answers for: it connects, lists the subscriptions the test offers and, once the purchase screen
 * has been launched, owns the purchase the test prepared. Used only by tests that name it in their
 * @Config; without it the real client finds no store.
 */
@Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
public class PlayStoreShadow {

  static final List<SkuDetails> offered = new ArrayList<>();
  static final List<Purchase> owned = new ArrayList<>();
  static Purchase sold;
  static int launches;

  @RealObject
  private BillingClient.Builder builder;
  private PurchasesUpdatedListener purchasesListener;

  static void reset() {
    offered.clear();
    owned.clear();
    sold = null;
    launches = 0;
  }

  static SkuDetails subscription(String sku, String period, String price) throws JSONException {
    return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"" + price
        + "\",\"subscriptionPeriod\":\"" + period + "\"}");
  }

  /** A purchase as the store reports it before the app's service has acknowledged it. */
  static Purchase purchase(String sku, String token) throws JSONException {
    return new Purchase("{\"orderId\":\"GPA.1234-5678\",\"packageName\":\"dalvovia.com.spokeomobile\","
        + "\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
        + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "signature");
  }

  @Implementation
  protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
    purchasesListener = listener;
    return builder;
  }

  @Implementation
  protected BillingClient build() {
    return new Store();
  }

  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  /** Answers come later on the main thread, as the store's do. */
  private static void later(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }

  private static class Store extends BillingClient {
    private boolean ready;

    @Override
    public void startConnection(BillingClientStateListener listener) {
      ready = true;
      later(() -> listener.onBillingSetupFinished(result(0)));
    }

    @Override
    public boolean isReady() {
      return ready;
    }

    @Override
    public int getConnectionState() {
      return ready ? 2 : 0;
    }

    @Override
    public void endConnection() {
      ready = false;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
      return result(ready ? 0 : -1);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
      List<SkuDetails> answer = new ArrayList<>();
      for (SkuDetails details : offered) {
        if (params.getSkusList().contains(details.getSku())) {
          answer.add(details);
        }
      }
      later(() -> listener.onSkuDetailsResponse(result(0), answer));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String type) {
      return new Purchase.PurchasesResult(result(ready ? 0 : -1), new ArrayList<>(owned));
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
      later(() -> listener.onQueryPurchasesResponse(result(0), new ArrayList<>(owned)));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
      launches++;
      if (sold != null) {
        owned.add(sold);
      }
      return result(0);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
        AcknowledgePurchaseResponseListener listener) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
        PriceChangeConfirmationListener listener) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
      throw new UnsupportedOperationException();
    }
  }
}
