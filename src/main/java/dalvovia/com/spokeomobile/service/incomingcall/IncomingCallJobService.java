package dalvovia.com.spokeomobile.service.incomingcall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import io.realm.Realm;
import io.realm.RealmList;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.Person;
import dalvovia.com.spokeomobile.data.model.UserStatsDao;
import dalvovia.com.spokeomobile.data.model.UsageCounters;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Job service that handles one incoming-call work item. It reads the number from the
 * "telephonenumber" extra and uses the stored contact, block list and settings to decide what to
 * do. It either ends the call, shows a telemarketer or caller card, or looks the number up
 * remotely, and draws the result as an overlay window.
 */
public class IncomingCallJobService extends JobIntentService {

    /**
     * Shared by every instance. onHandleWork keeps looping only while this is true, and
     * showOverlay clears it when adding the window fails.
     */
    private static volatile boolean overlayEnabled;
    private static String logTag = "IncomingCallJobService";
    /**
     * Set on the first handleIntent call so the work item is processed once per service instance,
     * although onHandleWork calls handleIntent repeatedly.
     */
    private boolean workStarted;
    private String phoneNumber;
    private WindowManager windowManager;
    // set when the call was blocked; the view is then removed with a delay
    private boolean blocked;
    private SettingsManager settings;

    // Views
    private View callView;
    View topView;
    ContactAvatarView avatarView;
    TextView nameView;
    TextView numberView;
    TextView locationView;
    View divider;
    View logo;
    View footer;
    private boolean blockAllTelemarketers;

    /**
     * Bound to the looper of the thread that creates the service (the main thread), so posted work
     * may touch views; onHandleWork itself runs on a background thread.
     */
    final Handler handler = new Handler();
    private AnalyticsUtils analytics;

    /**
     * Writes the static flag, so it affects an instance that is already looping in onHandleWork.
     */
    static void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }


    /**
     * Outcomes that recordCallOutcome can persist for the current number.
     */
    private enum CallOutcome {Telemarketer, Blocked,}

    /**
     * Creates a contact for phoneNumber with a single labeled value. Failures are only logged, so
     * no contact is stored and the lookup still runs.
     */
    private void storeUnknownCaller() {
        // No contact exists for this number yet; store a new contact for it.
        Realm realm = ModelManager.getInstance().realmFor(this);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            RealmList<LabeledValue> labeledValues = new RealmList<>();
            labeledValues.add(LabeledValue.createPrimary(phoneNumber, "1", false));
            realm.insertOrUpdate(Contact.create(null, "-1", true, labeledValues));
            realm.commitTransaction();
        } catch (Exception e) {
            Log.w(logTag, e);
        }
    }

    /**
     * Leaves the blocked-call card on screen for 6000 ms (6 s), then removes it only if it is
     * still attached; removal errors are logged, not thrown.
     */
    private void removeViewDelayed() {
        callView.postDelayed(() -> {
            // The window token is null once the view is detached, so this skips a removeView that
            // would throw.
            if ((windowManager != null) && (callView != null) && (callView.getWindowToken() != null)) {
                try {
                    windowManager.removeView(callView);
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage());
                }
            }
        }, 6000);
    }

    /**
     * Ends the active call with whatever the API level offers. The contact's block count is
     * updated first, so it is recorded even if ending the call fails. Each branch only logs or
     * does nothing when the service, permission or method is unavailable.
     */
    private void endCall() {
        incrementBlockCount();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(logTag, "SDK version >= 28 .. lets fly with the new convenient method");
            // endCall() introduced in API 28 Android P
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            // TelecomManager.endCall requires ANSWER_PHONE_CALLS; without that grant the call is
            // not ended here.
            if ((telecomManager != null) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS)
                            == PackageManager.PERMISSION_GRANTED)) {
                telecomManager.endCall();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(logTag, "SDK version: " + Build.VERSION.SDK_INT);
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (tm != null) {
                    // On API 26–27 a public no-arg endCall is looked up by reflection; if it is
                    // absent, the exception is caught and logged.
                    Method m = tm.getClass().getMethod("endCall");
                    m.invoke(tm);
                }

            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        } else {
            // End the call through the hidden ITelephony interface via reflection
            Log.d(logTag, "SDK version < 26 .. should work as usual");
            try {
                TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (null == telephony) return;

                Class<?> c = Class.forName(telephony.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                // setAccessible lets non-public methods be called; any failure along the way is
                // logged and the call keeps ringing.
                m.setAccessible(true);
                Object telephonyService = m.invoke(telephony);

                c = Class.forName(telephonyService.getClass().getName());
                m = c.getDeclaredMethod("endCall");
                m.setAccessible(true);
                m.invoke(telephonyService);
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }
    }

    /**
     * Increments the block count of the primary contact for phoneNumber and writes it back;
     * nothing changes when there is no contact. Exceptions are only logged.
     */
    private void incrementBlockCount() {
        // Update the stored contact for this number before the call is ended.
        Realm realm = ModelManager.getInstance().realmFor(this);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            Contact contact = ModelManager.getPrimaryContact(phoneNumber, this, null);
            if (contact != null) {
                contact.incrementBlockCount();
                realm.insertOrUpdate(contact);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.w(logTag, e);
        }
    }

    /**
     * Switches the card to the telemarketer look: grey background, orange name, telemarketer
     * avatar, visible divider and footer. handleIntent resets these at the start of the next call.
     */
    private void showTelemarketerStyle() {
        logCallEvent("telemarketer");
        logo.setVisibility(View.GONE);
        topView.setBackgroundResource(R.color.material_color_grey_100);
        nameView.setTextColor(getResources().getColor(R.color.bright_orange));
        avatarView.showTelemarketerBackground();
        divider.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
    }

    /**
     * Click handler for blockTelemarketerButton, wired in the view binding. callView must be
     * attached, because this removeView is not guarded. It ends the call and then records Blocked,
     * which adds the number to the stored block list. The flag is set before the dialog is built,
     * so the block-all question is asked at most once.
     */
    @SuppressLint("InflateParams")
    void blockTelemarketer() {
        // Remove the incoming call view
        windowManager.removeView(callView);
        // Analytics
        if (analytics != null) {
            analytics.trackEvent("call_block_telemarketer");
        }
        // End the call
        endCall();
        recordCallOutcome(CallOutcome.Blocked);
        // Ask the user if we should block all telemarketers
        if (!settings.getFlag(Constants.PrefKey.ShowBlockAllTelemarketersFirstTime)) {
            settings.setFlag(Constants.PrefKey.ShowBlockAllTelemarketersFirstTime, true);
             final View dialogLayout = LayoutInflater.from(getApplication()).inflate(R.layout.block_alert_dialog, null);
            ((TextView) dialogLayout.findViewById(R.id.message)).setText(R.string.badge_block_all);
            Button yesButton = dialogLayout.findViewById(R.id.button3);
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setText(R.string.yes);
            // Each button stores the answer, removes the dialog and logs "block" as "true" or
            // "false".
            yesButton.setOnClickListener(v -> {
                settings.setFlag(Constants.PrefKey.BlockAllTelemarketers, true);
                windowManager.removeView(dialogLayout);
                // Analytics
                Bundle eventProperties = new Bundle();
                eventProperties.putString("block", String.valueOf(true));
                if (analytics != null) {
                    analytics.logEvent("call_block_all_telemarketers", eventProperties);
                }
            });
            Button noButton = dialogLayout.findViewById(R.id.button2);
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(R.string.no);
            noButton.setOnClickListener(v -> {
                settings.setFlag(Constants.PrefKey.BlockAllTelemarketers, false);
                windowManager.removeView(dialogLayout);
                // Analytics
                Bundle eventProperties = new Bundle();
                eventProperties.putString("block", String.valueOf(false));
                if (analytics != null) {
                    analytics.logEvent("call_block_all_telemarketers", eventProperties);
                }
            });
            // Posted so the dialog is added on the handler's thread.
            handler.post(() -> showOverlay(dialogLayout));
        }
    }

    /**
     * Inflates the card once per instance and binds its fields through the view binding, which
     * throws if a required id is missing. It also wires the close button to remove the card and
     * stop the service. The card is not shown here; showOverlay adds it later.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "onCreate");
        analytics = new AnalyticsUtils(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        callView = layoutInflater.inflate(R.layout.incoming_call_layout, null);
        // Make the caller id view draggable upon touch
        callView.setOnTouchListener(new View.OnTouchListener() {
            private float touchStartY;
            private int initialY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = layoutParams.y;
                        touchStartY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Only vertical dragging: with y 700 at ACTION_DOWN and the finger moving
                        // from rawY 900 to 1000, y becomes 800. x stays untouched, so the card
                        // remains centered.
                        layoutParams.y = initialY + (int) (event.getRawY() - touchStartY);
                        // Show the overlay in the new location on the UI thread
                        handler.post(() -> {
                            // Skipped once overlays are disabled or the card is off screen, since
                            // updateViewLayout on a detached view throws.
                            if (overlayEnabled && callView.isShown()) {
                                windowManager.updateViewLayout(callView, layoutParams);
                            }
                        });
                        return true;
                }
                return false;
            }
        });
        ButterKnife.bind(this, callView);
        callView.findViewById(R.id.close)
                .setOnClickListener(v -> {
                    try {
                        windowManager.removeView(callView);
                    } catch (Exception e) {
                        Log.e(logTag, e.toString());
                    } finally {
                        // Runs even when removeView failed, for example when the card was never
                        // added.
                        IncomingCallJobService.this.stopSelf();
                    }
                });
    }

    /**
     * Closes the realm and removes the card if it is still showing. A blocked call's card instead
     * stays for another 6 s through a callback posted on the view. Any exception is logged with
     * its message or a fallback text.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");
        analytics = null;
        // close the realm instance
        ModelManager.getInstance().closeRealm(this);

        try {
            if (callView != null && callView.isShown()) {
                if (blocked) {
                    removeViewDelayed();
                } else {
                    if (windowManager != null) {
                        windowManager.removeView(callView);
                        Log.d(logTag, "remove window successful");
                    } else {
                        Log.d(logTag, "window manager is null");
                    }
                }
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.e(logTag, e.getMessage());
            } else {
                Log.e(logTag, "couldn't remove caller id view");
            }
        }
    }

    /**
     * Job id 99 must be the same for every enqueue of this service class.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, IncomingCallJobService.class, 99, work);
    }

    /**
     * Adds the view full width at content height, not focusable so key input still reaches the app
     * underneath. It is top-centered and pushed down 35% of the screen height (2000 px tall → y =
     * 700). windowManager is first assigned here. From M on, the view is added only if drawing
     * overlays is permitted; otherwise nothing is shown and overlayEnabled stays as it was. A
     * failed addView clears overlayEnabled.
     */
    private void showOverlay(View view) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params;
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use the
        // deprecated TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // Vertical position
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.y = (int) (displayMetrics.heightPixels * 0.35f);
        // Draw the view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                try {
                    windowManager.addView(view, params);
                } catch (Exception e) {
                    overlayEnabled = false;
                    Log.e(logTag, e.toString());
                }
            }
        } else {
            try {
                windowManager.addView(view, params);
            } catch (Exception e) {
                overlayEnabled = false;
                Log.e(logTag, e.toString());
            }
        }
    }

    /**
     * Runs on the job's background thread. After the first pass, handleIntent returns at once
     * because workStarted is set. The loop therefore ends only when overlayEnabled becomes false.
     */
    @Override
    protected void onHandleWork(Intent work) {
        Log.d(logTag, "onHandleWork");
        while (overlayEnabled) {
            handleIntent(work);
            // Waits for the call to end without keeping a core busy; an interrupt only cuts one
            // wait short.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Always shows the formatted number. The location is the type name of the first address, or
     * blank when person is null or has no addresses.
     */
    private void showCallerDetails(Person person) {
        if (TextUtils.isEmpty(nameView.getText())) {
            // No contact name; show the phone number instead
            numberView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
            nameView.setText("");
        } else {
            // Show the phone number
            numberView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
        }
        if (person == null || person.addressList().size() <= 0) {
            locationView.setText("");
        } else {
            if (person.addressList().get(0) != null) {
                locationView.setText(Objects.requireNonNull(person.addressList().get(0)).typeText());
            }
        }
    }

    /**
     * All view and decision work is posted to the handler so views are touched on their own
     * thread. Order of checks: no number → unknown; blocked number → end call; telemarketer
     * contact with block-all on → end call; telemarketer contact → telemarketer card; other
     * non-hidden contact → stored details; hidden contact or no contact → login if needed, then
     * remote lookup.
     */
    private void handleIntent(final Intent work) {
        if (workStarted) {
            return;
        }
        // Set before posting, so the repeated calls from onHandleWork return immediately.
        workStarted = true;
        // Get the phone number from the intent work
        phoneNumber = work.getStringExtra("telephonenumber");
        // Always update UI on the UI thread
        handler.post(() -> {
            // Restore views to normal
            logo.setVisibility(View.VISIBLE);
            topView.setBackgroundResource(R.color.white);
            nameView.setTextColor(getResources().getColor(R.color.new_gray_600));
            divider.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            if (TextUtils.isEmpty(phoneNumber)) {
                // No phone number was provided for this intent work
                logCallEvent("no_number");
                nameView.setText(R.string.badge_unknown_number);
                numberView.setText("");
                locationView.setText("");
            } else {
                // Show the phone number for this incoming call
                numberView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
                // settings is assigned here and in showBlockedCall; ensureLoginThenLookup and
                // blockTelemarketer read it and rely on one of these having run.
                settings = new SettingsManager(getApplicationContext());
                if (ModelManager.isNumberBlocked(phoneNumber, this)) {
                    // This number is blocked
                    showBlockedCall(false);
                } else {
                    blockAllTelemarketers = settings.getFlag(Constants.PrefKey.BlockAllTelemarketers);
                    Contact contact = ModelManager.getPrimaryContact(phoneNumber, this, null);
                    if (contact != null) {
                        if (blockAllTelemarketers && contact.isTelemarketer()) {
                            // The user has set the preference to block all telemarketers
                            showBlockedCall(true);
                        } else if (contact.isTelemarketer()) {
                            // Show that this contact or number is a telemarketer
                            Person person = contact.getDetails();
                            if (person == null) {
                                nameView.setText(R.string.badge_unknown_number);
                                numberView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
                            } else {
                                if (person.hasDisplayName()) {
                                    nameView.setText(person.formattedDisplayName().trim());
                                } else if (person.hasAge()) {
                                    nameView.setText(person.ageText().trim());
                                } else {
                                    // The name row falls back from display name, to age, to a
                                    // telemarketer label, which is "possible" when
                                    // isTelemarketerNotHidden.
                                    if (contact.isTelemarketerNotHidden()) {
                                        nameView.setText(R.string.badge_possible_telemarketer);
                                    } else {
                                        nameView.setText(R.string.badge_telemarketer);
                                    }
                                }
                                showCallerDetails(person);
                            }
                            showTelemarketerStyle();
                            showOverlay(callView);
                        } else if (!contact.isHidden()) {
                            // Show caller info
                            Person person = contact.getDetails();
                            // A non-telemarketer, non-hidden contact is shown from stored data
                            // without a lookup. The display name wins over age text, and the card
                            // is shown even when there are no details.
                            if (person == null) {
                                nameView.setText("");
                                logCallEvent("contact");
                            } else {
                                if (contact.hasDisplayName()) {
                                    nameView.setText(contact.getDisplayName().trim());
                                } else {
                                    if (!TextUtils.isEmpty(person.ageText())) {
                                        nameView.setText(person.ageText().trim());
                                    } else {
                                        nameView.setText("");
                                    }
                                }
                                showCallerDetails(person);
                                // Uses the device contact's photo when one exists; otherwise the
                                // initials of whatever name was set above.
                                Uri uri = ContactsUtils.contactUri(contact.getExternalId());
                                if (ContactsUtils.hasContactPhoto(uri, this)) {
                                    avatarView.loadImage(uri);
                                } else {
                                    avatarView.showInitials(nameView.getText().toString());
                                }
                            }
                            logCallEvent("profile");
                            showOverlay(callView);
                        } else {
                            // We'll show the name after doing a third party lookup
                            ensureLoginThenLookup(phoneNumber);
                        }
                    } else {
                        // Store the unknown number as a new contact
                        storeUnknownCaller();
                        // Show the caller's name and location after doing a third party lookup
                        ensureLoginThenLookup(phoneNumber);
                    }
                }
            }
        });
    }

    /**
     * blocked makes onDestroy delay removing the card. blockAll is true when the
     * block-all-telemarketers setting caused the block, and it updates the stats differently.
     */
    private void showBlockedCall(boolean blockAll) {
        logCallEvent("blocked");
        // The view is removed with a delay when the service is destroyed
        blocked = true;
        if (blockAll) {
            nameView.setText(R.string.badge_blocked_telemarketer);
            UserStatsDao.incrementBlockedTelemarketers(this, null);
            UsageCounters.incrementBlockedTelemarketers(this, null);
        } else {
            nameView.setText(R.string.badge_blocked_call);
            UserStatsDao.incrementBlockedUnwantedCalls(this, null);
        }
        numberView.setText(phoneNumber);
        locationView.setText("");
        topView.setBackgroundResource(R.color.material_color_grey_100);
        settings = new SettingsManager(getApplicationContext());
        endCall();
        showOverlay(callView);
    }

    /**
     * Fetches caller id remotely. is_telemarketer (default false) takes precedence over people,
     * and only the first person is used. When no person comes back, no card is shown. On error the
     * rows are filled, but showOverlay is not called.
     */
    private void lookupNumber(String phoneNumber) {
        RestClient.getCallerId(phoneNumber, this, response -> {
            Log.d("response", response.toString());
            JSONArray people = response.optJSONArray("people");
            boolean telemarketer = response.optBoolean("is_telemarketer", false);
            if (telemarketer) {
                UserStatsDao.incrementUnknownCalls(this, null);
                UsageCounters.incrementIdentifiedCallers(this, null);

                // Marks the stored contact as a telemarketer, so the next call from this number is
                // decided in handleIntent without a lookup.
                recordCallOutcome(CallOutcome.Telemarketer);
                showTelemarketerStyle();
                if (blockAllTelemarketers) {
                    // The user has set the preference to block all telemarketers
                    showBlockedCall(true);
                } else {
                    nameView.setText(R.string.badge_telemarketer);
                    showCallerDetails(null);
                    showOverlay(callView);
                }
            } else if (people != null) {
                JSONObject jsonObject = people.optJSONObject(0);
                if (jsonObject != null) {
                    IncomingCallModel model = new IncomingCallModel(jsonObject);
                    // We have this caller's details; get the display name
                    // Hide the block footer
                    footer.setVisibility(View.GONE);
                    // Without a display name, the formatted number moves into the name row and the
                    // first location into the number row.
                    if (!TextUtils.isEmpty(model.getDisplayName())) {
                        nameView.setText(model.getDisplayName());
                        // Show the phone number of this incoming caller
                        numberView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
                        if (model.getLocations().size() > 0) {
                            locationView.setText(model.getLocations().get(0));
                        }
                        UserStatsDao.incrementUnknownCalls(this, null);
                        UsageCounters.incrementIdentifiedCallers(this, null);
                    } else {
                        nameView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
                        if (model.getLocations() != null && model.getLocations().size() > 0) {
                            numberView.setText(model.getLocations().get(0));
                        } else {
                            numberView.setText("");
                        }
                        locationView.setText("");
                    }
                    avatarView.showInitials(nameView.getText().toString());
                    // optString turns JSON null entries into the text "null", so those and empty
                    // entries are skipped. The first usable URL replaces the initials.
                    if (model.getProfilePics() != null) {
                        for (String url : model.getProfilePics()) {
                            if (!TextUtils.isEmpty(url) && !url.equals("null")) {
                                avatarView.loadImageUrl(url);
                                break;
                            }
                        }
                    }
                    showOverlay(callView);
                    logCallEvent("thirdparty");
                }
            }
        }, error -> {
            Log.e(logTag, "IncomingCall: " + error.getMessage());
            if (error.networkResponse != null && error.networkResponse.data != null) {
                String errorJson = RestClient.getJsonValue(new String(error.networkResponse.data), "errors");
                if (errorJson != null) {
                    Log.e(logTag, errorJson);
                }
            }
            // Only the formatted number is shown after a failed lookup.
            nameView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
            numberView.setText("");
            locationView.setText("");
            logCallEvent("error");
        });
    }

    /**
     * Writes the outcome onto the primary contact for phoneNumber; nothing is stored when there is
     * no contact. Exceptions are only logged, and the call flow continues.
     */
    private void recordCallOutcome(CallOutcome callOutcome) {
        Realm realm = ModelManager.getInstance().realmFor(this);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            Contact contact = ModelManager.getPrimaryContact(phoneNumber, this, null);
            if (contact != null) {
                switch (callOutcome) {
                    case Telemarketer:
                        // Mark this contact as a telemarketer
                        if (!contact.isTelemarketer()) {
                            contact.setTelemarketer(true);
                            // Stamped only when the contact is first marked, so repeated
                            // telemarketer results leave the check date unchanged.
                            contact.setTelemarketerCheckDate(new Date().getTime());
                        }
                        break;
                    case Blocked:
                        // Mark this contact as blocked
                        boolean personIdEmpty = contact.getPersonId().isEmpty();
                        // With no person id, the number itself joins the block list and source becomes
                        // thirdPartyLabel. With one, the numbers from the contact's details are
                        // added instead and source is cleared. The HashSet collapses duplicates
                        // before saving.
                        contact.setSource(personIdEmpty ? Constants.thirdPartyLabel : "");
                        contact.setBlocked(true);
                        // Update the stored blocked numbers
                        Set<String> blockedSet = new HashSet<>(BlockListHelper.getBlockedPhoneNumbers(this));
                        if (personIdEmpty) {
                            blockedSet.add(phoneNumber);
                        } else {
                            BlockListHelper.addNumbersToSet(contact.getDetails(), blockedSet);
                        }
                        BlockListHelper.saveBlockedPhoneNumbers(this, blockedSet);
                        break;
                }
                realm.insertOrUpdate(contact);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.w(logTag, e);
        }
    }

    /**
     * An existing session id means the lookup runs at once. Otherwise the stored credentials are
     * used to log in and the lookup follows. Without a stored login, or when login fails, no
     * lookup runs and no card is shown.
     */
    private void ensureLoginThenLookup(String phoneNumber) {
        if (!TextUtils.isEmpty(RestClient.getInstanceDefault(this).getSessionId())) {
            lookupNumber(phoneNumber);
        } else {
            if (settings.isLoggedIn()) {
                RestClient.loginWithCaptcha(settings.getString(Constants.PrefKey.Username),
                        settings.getString(Constants.PrefKey.Password),
                        DeviceIdUtils.getGuid(this),
                        "",
                        this,
                        response -> {
                            // optString yields "" when session_id is missing, and the lookup still
                            // runs with that empty id.
                            String sessionId = response.optString("session_id");
                            RestClient.getInstanceDefault(this).setSessionId(sessionId);
                            lookupNumber(phoneNumber);
                        },
                        error -> Log.e(logTag, "login failed"));
            } else {
                Log.e(logTag, "user never logged in");
            }
        }
    }

    /**
     * Each incoming_call event carries a single "type" value; the event is dropped after onDestroy
     * clears analytics.
     */
    private void logCallEvent(String type) {
        Bundle eventProperties = new Bundle();
        eventProperties.putString("type", type);
        if (analytics != null) {
            analytics.logEvent("incoming_call", eventProperties);
        }
    }
}
