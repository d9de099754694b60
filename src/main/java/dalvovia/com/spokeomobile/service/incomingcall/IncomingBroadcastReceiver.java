/*
 * Listens for phone-state broadcasts and registers one shared call-state listener, which decides
 * on each ringing call whether to queue IncomingCallJobService to show an overlay for the caller.
 * On ringing, the number is cut to its last ten digits and looked up in the local Realm store. A
 * number with no stored connection id, or one that is hidden, a telemarketer or blocked, starts
 * the service at once. Otherwise the service starts only if the server reports more unread items
 * than the contact last stored. On idle, the service is stopped and the overlay turned off, and
 * the receiver's flags carry this state between events.
 */
package dalvovia.com.spokeomobile.service.incomingcall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import io.realm.Realm;

import org.json.JSONException;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

public class IncomingBroadcastReceiver extends BroadcastReceiver {

    /**
     * Cut to 23 characters, the log-tag length limit on older Android releases; the simple name
     * here is 25 characters long, so the cut cannot go out of range.
     */
    private static String TAG = IncomingBroadcastReceiver.class.getSimpleName().substring(0, 23);
    /**
     * Static, so every later broadcast registers this same object, and its lastState and
     * callStarted survive from one broadcast to the next.
     */
    private static PhoneStateListener phoneListener;

    private SettingsManager settings;
    private Intent serviceIntent;
    private Context context;
    /**
     * True only while the ringing branch runs its lookup, so an overlapping ringing event does not
     * start a second lookup.
     */
    private boolean processing;
    /**
     * Set once the service has been queued and cleared on idle, so a call queues the overlay at
     * most once until it ends.
     */
    private boolean serviceStarted;

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The request URLs need the host setting, even when no screen has run in this process.
        ApiEndpoints.init(context);
        this.serviceIntent = new Intent(context, IncomingCallJobService.class);
        this.settings = new SettingsManager(context);

        // The listener is an inner class, so it reads context, settings, serviceIntent and the
        // flags of the receiver instance that created it, not those of later instances.
        if (phoneListener == null) {
            phoneListener = createListener();
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    CallStateListener createListener(){
        return new CallStateListener();
    }

    /**
     * Callers pass the ten-digit number; overlay enabling comes before enqueueing so the job finds
     * the overlay already enabled.
     */
    void startIncomingService(String number){
        serviceIntent.putExtra("telephonenumber", number);
        IncomingCallJobService.setOverlayEnabled(true);
        IncomingCallJobService.enqueueWork(context, serviceIntent);
        serviceStarted = true;
    }

    /**
     * Unknown numbers (null contact) always notify, as do hidden, telemarketer or blocked ones.
     */
    boolean shouldNotify(String number, Contact contact){

        // Checked for every call, even when the contact test alone would already give true.
        final boolean isBlocked = ModelManager.isNumberBlocked(number, context);

        return (contact == null || contact.isHidden() || contact.isTelemarketer() || isBlocked);

    }

    /**
     * Turns the raw call-state callbacks into one action per state change, remembering the
     * previous state to spot missed calls.
     */
    class CallStateListener extends PhoneStateListener{

        /**
         * Starting at IDLE means an IDLE event arriving before any other state is dropped by the
         * no-change check and does no cleanup.
         */
        private int lastState = TelephonyManager.CALL_STATE_IDLE;
        private boolean callStarted = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "incomingNumber: "+incomingNumber);
            super.onCallStateChanged(state, incomingNumber);
            handleStateChange(state, incomingNumber);
        }

        /**
         * Early returns leave lastState unchanged, so a filtered event does not count as a state
         * change.
         */
        void handleStateChange(int state, final String incomingNumber){

            // Events without a number return before lastState is updated, except IDLE: newer
            // platforms often end a call without its number, and IDLE must still clean up.
            if (state != TelephonyManager.CALL_STATE_IDLE && (TextUtils.isEmpty(incomingNumber) || PhoneFormatUtils.isLongNumber(incomingNumber))) {
                return;
            }

            Log.d(TAG, "state: "+state);

            if(state != TelephonyManager.CALL_STATE_IDLE && TextUtils.isEmpty(incomingNumber)){
                Log.d(TAG, "no incoming number");
                return;
            }

            Log.d(TAG, "incoming number: "+incomingNumber);

            // Repeated callbacks for the same state are dropped, so for example a second RINGING
            // during one call does not repeat the lookup.
            if (lastState == state) {
                Log.d(TAG, "no state change");
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "call state ringing");

                    callStarted = true;

                    // The overlay is only considered when the UnknownCalls setting is on and no
                    // lookup or queued service is already active for this call.
                    if(settings.getFlag(Constants.PrefKey.UnknownCalls) && !processing && !serviceStarted) {

                        Log.d(TAG, "start service");

                        if (!TextUtils.isEmpty(incomingNumber)) {
                            processing = true;

                            // Lookup and blocking checks use only the last ten digits, so numbers
                            // with and without a country prefix map to the same contact.
                            final String phoneNumber = PhoneFormatUtils.lastTenDigits(incomingNumber);
                            long connectionId = -1;

                            boolean shouldNotify = false;
                            // Any failure here leaves connectionId at -1, which leads to the
                            // branch below that starts the service at once.
                            try (Realm realm = ModelManager.getInstance().openRealm(context)) {
                                final Contact contact = ModelManager.getContactForNumber(phoneNumber, context, realm);
                                shouldNotify = shouldNotify(phoneNumber, contact);
                                connectionId = contact != null ? contact.getConnectionId() : -1;
                            } catch (Exception e) {
                                Log.d(TAG, "Exception thrown creating contact from phone object: " + e.toString());
                            }

                            // Example: a stored, hidden contact with connection id 42 starts the
                            // service at once, while the same contact when not hidden waits for
                            // the server's unread count.
                            if(connectionId != -1) {
                                if (shouldNotify) {
                                    startIncomingService(phoneNumber);
                                } else {
                                    // The reply arrives later, so the callback opens its own Realm
                                    // and looks the contact up again instead of reusing objects
                                    // from the closed Realm above.
                                    RestClient.getConnectionInfo(connectionId, context, resp -> {
                                        if (resp != null) {
                                            try {
                                                try (Realm realm = ModelManager.getInstance().openRealm(context)) {
                                                    final Contact contact = ModelManager.getContactForNumber(phoneNumber, context, realm);
                                                    int unreadCount = resp.getInt("unread_count");

                                                    // Storing unreadCount on the contact means the same
                                                    // count will not trigger the overlay again. With
                                                    // stored 2 and unread 3, the overlay shows and the
                                                    // stored count becomes 3. Another 3 on the next call shows
                                                    // nothing.
                                                    if (unreadCount > contact.getUnreadCount()) {
                                                        try {
                                                            realm.beginTransaction();
                                                            contact.setUnreadCount(unreadCount);
                                                            realm.insertOrUpdate(contact);
                                                            realm.commitTransaction();

                                                            startIncomingService(phoneNumber);
                                                        } finally {
                                                            realm.close();
                                                        }
                                                    } else {
                                                        Log.d(TAG, "IncomingBroadcastReceiver not showing because they are in your address book and have no new updates");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Log.d(TAG, "IncomingBroadcastReceiver JSONException is: " + e);
                                            }
                                        }
                                    }, error -> {
                                        // Rate-limited replies are logged as throttling and other
                                        // failures as errors; in both cases no overlay is shown
                                        // for this call.
                                        boolean showError = true;
                                        if (error.networkResponse != null && ApiEndpoints.isRateLimited(error.networkResponse.statusCode)) {
                                            Log.e(TAG, "Throttling limit was hit.  Updates requests denied.  " + error);
                                            showError = false;
                                        }
                                        if (showError) {
                                            Log.e(TAG, "Incoming broadcast receiver retrieve updates error: " + error);
                                        }
                                    });
                                }
                            }else{
                                // This branch is also reached after a lookup exception and for a
                                // stored contact without a connection id, not only for a null
                                // contact.
                                Log.e(TAG, "contact was null");
                                startIncomingService(phoneNumber);
                            }

                            // Cleared as soon as the request is sent, so the flag covers only the
                            // synchronous lookup, not the network callback.
                            processing = false;

                        } else {
                            Log.e(TAG, "incoming number was null for state " + state);
                        }

                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "call state offhook");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "call state idle");
                    // MISSED CALL: received ringing, then idle
                    if ((lastState == TelephonyManager.CALL_STATE_RINGING)) {
                        Log.d(TAG, "missed call");
                    }
                    else if (callStarted) {
                        Log.d(TAG, "call ended");
                    }

                    // Cleanup runs on every IDLE that passes the no-change check, whether or not a
                    // service was queued, so the next call can start the overlay again.
                    context.stopService(serviceIntent);
                    IncomingCallJobService.setOverlayEnabled(false);
                    serviceStarted = false;
                    break;
            }

            // Runs for each state that reaches the switch, including RINGING events that were
            // gated off, so the next call's change check compares against it.
            setLastState(state);

        }

        void setLastState(int state){
            lastState = state;
        }

    }

}
