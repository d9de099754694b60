/*
 * Runs as the WorkManager job that reportError schedules. It repeats the billing check and turns
 * the manager's LiveData outcomes into a work result. startWork returns an unset future, registers
 * forever observers and then calls initialize. The first outcome sets the future and removes the
 * observers, which also ends the billing connection. That outcome may be entitlement turning true,
 * a purchase result, a store error or a message. onStopped does the same cleanup when WorkManager
 * stops the job.
 */
package dalvovia.com.spokeomobile.play;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Observer;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import dalvovia.com.spokeomobile.viewmodel.Event;

public class BillingWorker extends ListenableWorker {

    /**
     * One observer shared by store errors and messages, so both must be removed from both streams.
     */
    private Observer<Event<String>> errorObserver;
    private Observer<Event<Boolean>> purchaseObserver;
    private Observer<Boolean> entitlementObserver;
    private final BillingManager billingManager;
    /**
     * Set once per run; later set calls on a Guava SettableFuture return false and are ignored.
     */
    private SettableFuture<ListenableWorker.Result> resultFuture;


    public BillingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // The cast needs the worker's context to be the Application, so it reaches the same shared
        // BillingManager that scheduled the work.
        billingManager = BillingManager.getInstance((Application) context);
    }


    @Override
    public void onStopped() {
        super.onStopped();
        removeObservers();
    }

    /**
     * WorkManager calls startWork on the main thread, which observeForever requires.
     */
    @Override public ListenableFuture<ListenableWorker.Result> startWork() {
        resultFuture = SettableFuture.create();
        observeBilling();
        return resultFuture;
    }

    private void removeObservers() {
        billingManager.getEntitlementData().removeObserver(entitlementObserver);
        billingManager.getPurchaseResults().removeObserver(purchaseObserver);
        billingManager.getMessages().removeObserver(errorObserver);
        billingManager.getStoreErrors().removeObserver(errorObserver);
        billingManager.endConnection();
    }

    private void observeBilling() {
        billingManager.getEntitlementData().observeForever(
                entitlementObserver = isSubscribed -> {
                    // A false value is ignored, including the initial false delivered on
                    // registration, so only entitlement turning true finishes the work.
                    if (isSubscribed) {
                        resultFuture.set(ListenableWorker.Result.success());
                        removeObservers();
                    }
                }
        );

        billingManager.getPurchaseResults().observeForever(
                purchaseObserver = booleanEvent -> {
                    Boolean success = booleanEvent.getContentIfNotHandled();
                    // A null from an already handled event counts as failure, just like false.
                    if (success != null && success) {
                        resultFuture.set(ListenableWorker.Result.success());
                    }
                    else {
                        resultFuture.set(ListenableWorker.Result.failure());
                    }
                    removeObservers();
                }
        );

        billingManager.getStoreErrors().observeForever(
                errorObserver = event -> {
                    // Any store error or message, whatever its text, ends the run as failure.
                    resultFuture.set(ListenableWorker.Result.failure());
                    removeObservers();
                }
        );

        billingManager.getMessages().observeForever(errorObserver);

        // start to refresh the subscription status
        billingManager.initialize();
    }
}
