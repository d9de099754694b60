package dalvovia.com.spokeomobile.play;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.r;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dalvovia.com.spokeomobile.viewmodel.Event;

/**
 * Work that finishes on the first entitlement, purchase or error signal from BillingManager, then
 * detaches its observers and ends the billing connection.
 */
public class BillingWorker extends ListenableWorker {

    private r<Event<String>> errorObserver;
    private r<Event<Boolean>> purchaseObserver;
    private r<Boolean> connectedObserver;
    private final BillingManager billingManager;
    private d.c.b.e.a.c_2<ListenableWorker.Result> resultFuture;


    public BillingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // The context must be the Application itself, or this cast throws.
        billingManager = BillingManager.getInstance((Application) context);
    }


    @Override
    public void onStopped() {
        super.onStopped();
        removeObservers();
    }

    @Override public d.c.b.e.a.b_2<ListenableWorker.Result> startWork() {
        // The future is created before the observers are registered, because every observer
        // completes it.
        resultFuture = d.c.b.e.a.c_2.g();
        observeBilling();
        return resultFuture;
    }

    private void removeObservers() {
        billingManager.getEntitlementData().b(connectedObserver);
        billingManager.getPurchaseResults().b(purchaseObserver);
        billingManager.getMessages().b(errorObserver);
        billingManager.getStoreErrors().b(errorObserver);
        billingManager.endConnection();
    }

    private void observeBilling() {
        billingManager.getEntitlementData().a(
                connectedObserver = isSubscribed -> {
                    if (isSubscribed) {
                        resultFuture.a(ListenableWorker.Result.c());
                        removeObservers();
                    }
                }
        );

        billingManager.getPurchaseResults().a(
                purchaseObserver = booleanEvent -> {
                    // Null content counts as a failure, the same as an unsuccessful purchase.
                    Boolean success = booleanEvent.getContentIfNotHandled();
                    if (success != null && success) {
                        resultFuture.a(ListenableWorker.Result.c());
                    }
                    else {
                        resultFuture.a(ListenableWorker.Result.a());
                    }
                    removeObservers();
                }
        );

        billingManager.getStoreErrors().a(
                errorObserver = event -> {
                    resultFuture.a(ListenableWorker.Result.a());
                    removeObservers();
                }
        );

        // Registered before initialize(), so results from the new connection reach an observer.
        billingManager.getMessages().a(errorObserver);

        // start to refresh the subscription status
        billingManager.initialize();
    }
}
