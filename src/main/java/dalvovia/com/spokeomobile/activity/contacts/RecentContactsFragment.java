/*
 * Lists call groups from ModelManager in a pull-to-refresh RecyclerView, with a spinner shown
 * until enough rows exist. onCreate prepares the date formats, preferences and host activity;
 * onCreateView binds the views and wires the pull gesture to a server contacts fetch;
 * onActivityCreated installs the layout manager; each onResume calls loadCallLog, which syncs the
 * call log when permission allows and builds or refreshes the CallLogAdapter. Row actions arrive
 * through onContactAction: action 0 opens search in the host, action 1 opens a detail screen,
 * first asking the server about telemarketers for stale contacts.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.profile.TelemarketerViewActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.DialogUtils;
import dalvovia.com.spokeomobile.util.NetworkUtils;
import dalvovia.com.spokeomobile.util.UpgradeHelper;
import dalvovia.com.spokeomobile.views.CallLogSpinnerView;

public class RecentContactsFragment extends ContactsTabRecyclerFragment implements ContactActionListener, Refreshable {
    private static final String TAG = "RecentContactsFragment";
    /**
     * Package-private so RecentContactsFragment_ViewBinding, in the same package, can assign these
     * three fields directly.
     */
    SwipeRefreshLayout swipeContainer;
    RecyclerView recyclerView;
    CallLogSpinnerView spinnerView;

    /**
     * Host activity cast in onCreate; used for permission requests, search, dialogs and network
     * checks.
     */
    private ContactsActivity contactsActivity;

    /**
     * Both formats are handed to each new CallLogAdapter: timeFormat gives hour and minutes with
     * an AM/PM marker, dayFormat an abbreviated month and day number, both in the device's default
     * locale.
     */
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;
    /**
     * Holds the sort order and feature flags; loadCallLog and hideLoadingScreen use it with no
     * null check.
     */
    private SettingsManager preferences;
    /**
     * Captured in onCreate and read only by hideLoadingScreen; the other methods call getContext()
     * each time.
     */
    private Context context;
    /**
     * Null from onDestroyView until the next loadCallLog; updateSpinner treats null as no rows
     * yet.
     */
    private CallLogAdapter callLogAdapter;

    /**
     * Returned by the ButterKnife bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "RecentContactsFragment onDestroyView");
        // Clears the bound view fields. The binding throws IllegalStateException if it is cleared
        // twice, so this must run once for each binding made in onCreateView(LayoutInflater, ...).
        unbinder.unbind();
        // The adapter belongs to the list view just dropped; the next view gets a new one.
        callLogAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "RecentContactsFragment onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "RecentContactsFragment onResume");
        // Reloads the call log with the stored sort order each time this runs. preferences is only
        // set when getContext() was non-null in onCreate(Bundle).
        loadCallLog(preferences.getSortOrder());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "RecentContactsFragment onActivityCreated");

        Context context = getContext();
        int orientation = LinearLayoutManager.VERTICAL;
        // Never scroll the list on its own to bring a child into view
        LinearLayoutManager llm = new LinearLayoutManager(context,  orientation, false) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }
        };

        // recyclerView is already bound here because onActivityCreated follows onCreateView in the
        // fragment lifecycle.
        recyclerView.setLayoutManager(llm);

        // The row count changes with every reload, so the list is not told its size is fixed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "RecentContactsFragment onCreate");
        // The lint suppression covers these patterns using the default locale rather than an
        // explicit one.
        this.timeFormat = new SimpleDateFormat("h:mm a");
        this.dayFormat = new SimpleDateFormat("MMM d");
        if (getContext() != null) {
            this.preferences = new SettingsManager(getContext());
        }
        // Fails with ClassCastException unless getActivity() returns a ContactsActivity.
        this.contactsActivity = (ContactsActivity) getActivity();
        this.context = getContext();
    }

    @Override
    public void onSearchClicked() {
        if (getContext() != null) {
            Intent searchIntent = new Intent(getContext(), SearchActivity.class);
            startActivity(searchIntent);
        }
    }

    @Override
    public void refresh() {
        // Delegates to the host's contacts permission request, passing true; nothing happens when
        // no host was cast in onCreate.
        if (contactsActivity != null) {
            contactsActivity.requestContactsPermission(true);
        }
    }

    public void setRefreshing(boolean state) {
        // Callers may use this with no view bound; the null check then makes it a no-op.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(state);
        }
    }

    @Override
    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void hideLoadingScreen() {
        try {
            // The spinner is hidden only when call log permission is granted and the first-import
            // flag is false; otherwise it is left as is. Any exception, for example from a null
            // preferences, is logged and ignored.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED && !preferences.getFlag(Constants.PrefKey.FirstTimeCallLogImport)) {
                spinnerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "error accessing permissions in hideLoadingScreen: => " + e.toString());
        }
    }

    public void updateSpinner() {
        // The spinner stays visible and animating until the adapter exists and its getItemCount() reaches 2.
        // With no spinner bound, nothing happens.
        if (spinnerView != null && callLogAdapter != null && callLogAdapter.getItemCount() >= 2) {
            spinnerView.setVisibility(View.GONE);
        } else if (spinnerView != null) {
            spinnerView.setVisibility(View.VISIBLE);
            spinnerView.updateState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG,"RecentContactsFragment onCreateView");
        View v = inflater.inflate(R.layout.fragment_recent_contact, container, false);
        // Binds swipeContainer, recyclerView and spinnerView, which are null before this call and
        // again after unbinder.unbind().
        unbinder = ButterKnife.bind(this, v);

        // Created once per view; the refresh listener reads the WifiOnly flag from it on every
        // pull, so a changed setting applies to the next pull.
        final SettingsManager settings = new SettingsManager(contactsActivity);
        spinnerView.setGrantClickListener(this);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setProgressViewOffset(false, 0, 150);
        swipeContainer.setDistanceToTriggerSync(400);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With Wi-Fi-only on and a mobile connection, no request is sent: a dialog
                // explains why and the indicator stops at once.
                if (settings.getFlag(Constants.PrefKey.WifiOnly)
                        && NetworkUtils.isOnMobileNetwork(contactsActivity)) {

                    SettingsManager.buildUpdateUnavailableDialog(contactsActivity).show();
                    swipeContainer.setRefreshing(false);
                } else {
                    // The whole response goes to ModelManager.runSyncTask along with the host
                    // activity.
                    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e(TAG, "pull down connections: " + response.toString());
                            ModelManager.runSyncTask(response, getContext(), false, true, contactsActivity);
                        }
                    };
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "error pull down connections: " + error.getMessage());
                            error.printStackTrace();

                            // By the time the error arrives the view may be destroyed, leaving
                            // swipeContainer null.
                            if (swipeContainer != null) {
                                swipeContainer.setRefreshing(false);
                            }
                            NetworkResponse response = error.networkResponse;
                            // UpgradeHelper gets the first look at the error response; the
                            // rate-limit dialog appears only when it reports no upgrade and a
                            // response exists. Any other failure ends with the log entry and a
                            // stopped indicator.
                            final boolean isUpgradeAvailable = UpgradeHelper.applyUpgradeResponse(getActivity(), response);
                            if (!isUpgradeAvailable && response != null) {
                                final boolean isRateLimited = ApiEndpoints.isRateLimited(response.statusCode);
                                if (isRateLimited) {
                                    DialogUtils.showMessageDialog("Server requests limit has been reached.", "Too many server requests have been initiated.  Unable to retrieve contacts information. \n  Please try again later.", getContext());
                                }
                            }
                        }
                    };

                    // Asynchronous: this returns at once and the result later reaches one of the
                    // two listeners.
                    RestClient.getContacts(getContext(), successListener,
                            errorListener);
                }
            }
        });

        return v;
    }

    private void showCallLogError(final String errorMessage) {
        DialogUtils.showMessageDialog("Unable to retrieve call information.", errorMessage, getContext());
    }

    /**
     * Passes resync false, so the call log is synced only if it has not been loaded yet.
     */
    public void loadCallLog(CallLogUtils.CallType callType) {
        loadCallLog(callType, false);
    }

    public void loadCallLog(CallLogUtils.CallType callType, boolean resync) {
        Log.d(TAG,"creating recent call adapter");
        // Does nothing when the fragment has no context. swipeContainer and recyclerView are used
        // without checks, so this must run while the view is bound.
        final Context context = getContext();
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED) {
                // The chosen order is saved only with permission; without it the groups are still
                // built below.
                preferences.setSortOrder(callType);

                // callLogLoaded is a static flag on CallLogUtils, so the first load with
                // permission syncs and later loads skip the sync unless resync is true.
                if (!CallLogUtils.callLogLoaded || resync) {
                    CallLogUtils.syncCallLog(context);
                }

                // Called on the class rather than on callLogAdapter, so it runs even before an
                // adapter exists.
                CallLogAdapter.clearCache();
                // Pull-to-refresh is allowed only with call log permission.
                swipeContainer.setEnabled(true);
            } else {
                swipeContainer.setEnabled(false);
            }

            List<CountedContact> groups = ModelManager.getCallGroups(context, callType, Constants.FilterMode.NoFilter);

            // The adapter is created once for each list view and then updated in place.
            if (callLogAdapter == null) {
                callLogAdapter = new CallLogAdapter(this, getContext(), groups, timeFormat, dayFormat);
                recyclerView.setAdapter(callLogAdapter);
            } else {
                callLogAdapter.updateItems(groups, getContext());
                callLogAdapter.notifyDataSetChanged();
            }
            // Runs after the adapter is set or updated because updateSpinner reads its item count.
            updateSpinner();
        }
    }

    public void showCallDetail(CallLogEntry callLog) {
        // Empty numbers and the values "-1" and "-2" open nothing, as does a call with no
        // contact.
        if (callLog != null && !TextUtils.isEmpty(callLog.getNumber()) && !callLog.getNumber().equals( "-1")
                && !callLog.getNumber().equals("-2")) {

            Contact contact = callLog.findContact();
            if (contact != null) {
                // Analytics may be absent; the event is tracked only when it exists.
                if (getAnalytics() != null) {
                    getAnalytics().trackEvent("call_log_view");
                }

                // Hidden telemarketer contacts open the telemarketer view with only the number. Others
                // open the web view with the contact's person id as personId.
                if (contact.isHiddenTelemarketer()) {
                    Intent intent = new Intent(getContext(), TelemarketerViewActivity.class);
                    intent.putExtra("phone_number", callLog.getNumber());
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("personId", contact.getPersonId());
                    intent.putExtra("source", contact.getSource());
                    intent.putExtra("phone_number", callLog.getNumber());

                    startActivity(intent);
                }
            }
        }
    }

    public void checkTelemarketer(final CallLogEntry callLog, final Context context) {
        final Contact contact = callLog.findContact();
        final String number = callLog.getNumber();
        // A null number sends no request and opens nothing; only a log entry is written.
        if (number != null) {
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Expects an object "data" holding an object "caller_id"; if either is
                        // missing, JSONException is caught and logged and no detail opens. A
                        // missing is_telemarketer counts as false, so a caller_id of {} gives
                        // isNuisance false.
                        JSONObject data = response.getJSONObject("data");
                        JSONObject callerId = data.getJSONObject("caller_id");
                        boolean isNuisance = callerId.optBoolean("is_telemarketer", false);

                        ModelManager.setContactChecked(contact, isNuisance, context);
                        showCallDetail(callLog);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Cant retrieve telemarketing: " + error.getMessage());

                    NetworkResponse response = error.networkResponse;
                    boolean isUpgradeAvailable = UpgradeHelper.applyUpgradeResponse(getActivity(), response);
                    // Unless an upgrade was handled, rate limiting shows an error. Otherwise the
                    // detail opens from local data while getActivity() is non-null.
                    if (!isUpgradeAvailable) {
                        if (response != null && ApiEndpoints.isRateLimited(response.statusCode)) {
                            showCallLogError("Too many server requests have been initiated.  \n  Please try again later.");
                        } else if (getActivity() != null) {
                            try {
                                showCallDetail(callLog);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        } else {
                            Log.e(TAG, "activity was null, app probably closed");
                        }
                    }


                }
            };

            RestClient.getTelemarketer(number, context, successListener, errorListener);
        } else {
            Log.e(TAG, "Cant retrieve telemarketing info, phone is null");
        }

    }

    @Override
    public void onContactAction(int action, String query, String source, CallLogEntry callLog) {
        // Action 0 opens a search in the host with query and source, action 1 opens call details
        // for callLog; any other value is ignored.
        switch (action) {
            case 0:
                if (contactsActivity != null) {
                    contactsActivity.openSearch(query, source);
                }
                break;
            case 1:
                // Fetches telemarketer status only for numbers outside the telemarketer block list
                // whose contact exists and is stale. Otherwise the detail opens directly. callLog
                // must be non-null here.
                if (!BlockListHelper.containsNumber(callLog.getNumber(), BlockListHelper.getTelemarketerPhoneNumbers(getContext()))
                        && callLog.findContact() != null && Contact.isStale(callLog.findContact())) {
                    checkTelemarketer(callLog, getContext());
                } else {
                    showCallDetail(callLog);
                }
                break;
            default:
                break;
        }
    }
}
