/*
 * Drives the subscription purchase dialog by building its content from screen arguments, caching
 * the monthly and quarterly products that the shared billing manager reports, and starting a
 * purchase for one of them. open() connects billing and subscribes to product details, and close()
 * undoes both, so the two calls must be paired. loadPurchaseDialog() stores the arguments as
 * extras, which startPurchase() later sends with the purchase flow and the analytics event, so it
 * has to run first. Purchase results, messages and store errors are passed straight through from
 * the billing manager.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;

import java.util.Calendar;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.SearchPage;
import dalvovia.com.spokeomobile.play.BillingManager;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

public class BillingViewModel extends BaseViewModel implements Observer<List<SkuDetails>> {

    private BillingManager billingManager;
    private final LiveData<Event<Boolean>> purchaseResults;
    private final LiveData<Event<String>> purchaseMessages;
    private final LiveData<Event<String>> storeErrors;
    /**
     * Set by onChanged from the product list; it stays null until a product with the matching
     * period arrives.
     */
    private SkuDetails monthlySku;
    private SkuDetails quarterlySku;

    /**
     * Arguments from the last loadPurchaseDialog call without the name and email entries; reused
     * as the payload of the purchase flow and the analytics event.
     */
    private Bundle extras;

    private final MutableLiveData<SearchPage> dialogState = new MutableLiveData<>();
    private final MutableLiveData<String> monthlyPrice = new MutableLiveData<>();
    private final MutableLiveData<String> quarterlyPrice = new MutableLiveData<>();

    public BillingViewModel(Application application){
        super(application);
        billingManager = BillingManager.getInstance(application);
        purchaseResults = billingManager.getPurchaseResults();
        purchaseMessages = billingManager.getMessages();
        storeErrors = billingManager.getStoreErrors();
    }

    /**
     * Returns the billing_updated text for today's date with the date portion coloured teal; the
     * span starts at the first place where the formatted date appears in the text.
     */
    private SpannableString buildUpdatedNotice(){
        CharSequence currentDate = DateFormat.format("M/dd/yyyy", Calendar.getInstance().getTime());
        String dateText = getApplication().getString(R.string.billing_updated, currentDate);

        SpannableString updatedString = new SpannableString(dateText);
        if(dateText != null) {
            int spanStart = dateText.indexOf(currentDate.toString());

            updatedString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplication(), R.color.teal)), spanStart, spanStart + currentDate.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return updatedString;
    }

    public void close(){
        billingManager.endConnection();
        billingManager.getSkuDetails().removeObserver(this);
    }

    public Bundle getExtras(){
        return extras;
    }

    public LiveData<Event<String>> getPurchaseMessages(){
        return purchaseMessages;
    }

    public LiveData<SearchPage> getDialogState(){
        return dialogState;
    }

    public LiveData<String> getMonthlyPrice(){
        return monthlyPrice;
    }

    public LiveData<Event<Boolean>> getPurchaseResults(){
        return purchaseResults;
    }

    public LiveData<Event<String>> getStoreErrors(){
        return storeErrors;
    }

    public LiveData<String> getQuarterlyPrice(){
        return quarterlyPrice;
    }


    /**
     * Uses observeForever because a view model has no lifecycle owner; close() must remove this
     * observer, or product updates keep arriving.
     */
    public void open(){
        billingManager.initialize();
        billingManager.getSkuDetails().observeForever(this);
    }

    /**
     * A null bundle is replaced with an empty one, which yields the default empty page and gives
     * the extras edits at the end a bundle to work on.
     */
    public void loadPurchaseDialog(Bundle arguments){
        if(arguments == null){
            arguments = new Bundle();
        }
        // This default is shown when the purchase type is unknown or either value is missing.
        SearchPage item = new SearchPage();
        SpannableString updatedText = buildUpdatedNotice();
        String criteria = arguments.getString("purchase_criteria");
        String purchaseType = arguments.getString("purchase_type");
        //if we have data to use
        if(purchaseType != null && criteria != null) {

            switch (purchaseType) {
                case "address":
                    item = new SearchPage(R.drawable.billing_avatar, criteria, true, false, false, updatedText, R.array.billing_results_address);
                    break;
                case "court":
                    item = new SearchPage(R.drawable.billing_avatar, getApplication().getString(R.string.billing_title_court, criteria), false, false, false, updatedText, R.array.billing_results_court);
                    break;
                case "email":
                    //if this is a "social search"
                    if(criteria.startsWith("sw-")) {
                        // Criteria with the sw- prefix are swapped for the separate email
                        // argument; if that is absent, the default empty page is kept.
                        criteria = arguments.getString("email");
                        //if for some reason we don't have an email address
                        if(criteria == null){
                            break;
                        }
                    }
                    item = new SearchPage(R.drawable.billing_avatar, criteria, false, false, false, updatedText, R.array.billing_results_social);
                    break;
                case "name":
                    item = new SearchPage(R.drawable.billing_avatar, criteria, arguments.getString("name_info"), false, false, false, updatedText, R.array.billing_results_default);
                    break;
                case "phone":
                    // Phone criteria are shown formatted and with both extra flags set.
                    item = new SearchPage(R.drawable.billing_avatar, PhoneFormatUtils.formatPhoneNumber(criteria), false, true, true, updatedText, R.array.billing_results_phone);
                    break;
            }
        }

        dialogState.setValue(item);
        // After these removals, the name and email entries are not part of the bundle that
        // startPurchase forwards.
        extras = arguments;
        extras.remove("name_info");
        extras.remove("email");
    }

    /**
     * Builds a query string that names the chosen product's code; it reads the cached product, so
     * onChanged must already have delivered that product.
     */
    public String buildCheckoutUrl(boolean monthly){
        SkuDetails details = monthly ? monthlySku : quarterlySku;
        return "?premium=true&code="+details.getSku()+"&g=name_android" + "2.4.10";
    }

    /**
     * Returns false without launching when the billing manager already reports a subscription.
     * Otherwise it starts the flow for the monthly or quarterly product and logs purchase_started
     * with the product code added to the extras.
     */
    public boolean startPurchase(Activity activity, boolean monthly) {
        if(billingManager.isSubscribed()) {
            return false;
        }

        SkuDetails details = monthly ? monthlySku : quarterlySku;
        billingManager.launchPurchaseFlow(activity, details, extras);
        // A missing product is recorded with an empty code.
        extras.putString("purchase_sku", details != null ? details.getSku() : "");
        getAnalytics().logEvent("purchase_started", extras);

        return true;
    }


    @Override
    public void onChanged(List<SkuDetails> skuDetailsList) {
        // Picks products by ISO 8601 period: P1M is the monthly product and P3M the quarterly one.
        // Any other period is ignored, and a later match replaces an earlier one.
        for(SkuDetails item : skuDetailsList) {
            if(item.getSubscriptionPeriod().equals("P1M")) {
                monthlySku = item;
            } else if(item.getSubscriptionPeriod().equals("P3M")) {
                quarterlySku = item;
            }
        }

        // A price is published only once its product has been found, so an observer of either
        // price sees no value until then.
        if(monthlySku != null) {
            monthlyPrice.setValue(monthlySku.getPrice());
        }
        if(quarterlySku != null) {
            quarterlyPrice.setValue(quarterlySku.getPrice());
        }

    }
}
