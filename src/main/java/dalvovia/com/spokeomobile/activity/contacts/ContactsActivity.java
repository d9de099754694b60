package dalvovia.com.spokeomobile.activity.contacts;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.service.CallLogChangeService;
import dalvovia.com.spokeomobile.activity.contacts.service.ContactChangeService;
import dalvovia.com.spokeomobile.activity.contacts.service.ContactSyncService;
import dalvovia.com.spokeomobile.activity.contacts.service.SyncStatusReceiver;
import dalvovia.com.spokeomobile.activity.settings.SettingsActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.animation.HeightUpdateListener;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.NetworkApi;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.api.SfmcApi;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.DateHelper;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.util.DialogUtils;
import dalvovia.com.spokeomobile.util.ImportCallback;
import dalvovia.com.spokeomobile.util.NetworkChangeReceiver;
import dalvovia.com.spokeomobile.util.RatingPopupUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.SnackbarUtils;
import dalvovia.com.spokeomobile.ratings.RatingsDialogFragment;
import dalvovia.com.spokeomobile.views.NonSwipeableViewPager;
import dalvovia.com.spokeomobile.views.PopupDialog;

/**
 * Implements several callback interfaces, so network, loader, sync and scroll events all arrive at
 * this one activity, which forwards them to its fragments.
 */
public class ContactsActivity extends BaseActivity implements NetworkChangeReceiver.NetworkListener,
        LoaderManager.LoaderCallbacks<Cursor>, ImportCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, NetworkApi.ImportListener, ScrollPositionListener, SyncStatusReceiver.SyncStatusListener {

    /**
     * Static, so the chosen tab survives recreation of the activity; the tab listener writes it,
     * and onStart and onResume read it to reopen the same page.
     */
    public static int selectedTabIndex;

    public static void onAddressBookImportFinished() {

    }

    public static void onConnectionIdsReceived() {

    }

    public static void onCallLogImportFinished() {

    }

    public static void onPendingRefresh() {

    }

    /**
     * The call log's connection ids have just been saved from an import, so a refresh still
     * waiting for the next resume is no longer needed.
     */
    public static void clearPendingCallLogRefresh() {
        pendingCallLogRefresh = false;
    }

    /**
     * Static flags are shared across activity instances for the life of the process; onResume
     * reads and clears them.
     */
    public static boolean initialSyncStarted;
    /**
     * When true, the next onResume re-checks the newest call for telemarketer status and then
     * clears the flag.
     */
    public static boolean pendingCallLogRefresh;
    /**
     * When true, the next onResume starts a contacts sync and clears the flag.
     */
    public static boolean pendingContactsSync;

    private RecentContactsFragment recentContactsFragment;
    private AddressBookFragment addressBookFragment;

    /**
     * Built in onCreate; if its constructor throws InvalidClassException, the stack trace is
     * printed and this stays null.
     */
    private NetworkApi contactsHelper;
    /**
     * Holds the intent of a service this instance started, so onDestroy can stop it; null means
     * this instance has not started it, and every start site checks for null first so the service
     * is not started twice.
     */
    private Intent callLogChangeIntent;
    private Intent contactChangeIntent;
    /**
     * Limits the ratings dialog to one showing per activity instance.
     */
    private boolean ratingsShown;
    /**
     * Static pointer to the live activity. Set in onCreate and onResume and cleared in onDestroy;
     * the server callbacks below use it as their Context.
     */
    public static ContactsActivity instance;
    private RelativeLayout container;
    /**
     * Set to null in onStop and rebuilt in onStart, so each registration is matched by exactly one
     * unregistration.
     */
    private NetworkChangeReceiver connectivityReceiver;
    private TabLayout tabLayout;
    private NonSwipeableViewPager viewPager;

    private Toolbar toolbar;

    private SyncStatusReceiver syncReceiver;

    // variables for keeping track of unknown numbers and filtering out known telemarketers
    private int processedCount = 0;
    /**
     * The list most recently built by collectUnknownNumbers, paired with processedCount. While it
     * is null, lookupPendingNumbers returns at once.
     */
    private List<String> pendingNumbers;

    /**
     * Static and keyed by the number itself, so it acts as a set of confirmed telemarketer
     * numbers. This class only adds to it, so it grows across lookups.
     */
    private static Map<String, String> telemarketerNumbers = new HashMap<>();

    private SettingsManager settings;

    ////////////////////////
    // custom BroadcastReceiver

    private BroadcastReceiver freeToPaidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // unregister the receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(freeToPaidReceiver);
            // The receiver removes itself before notifying the fragment, so the upgrade is
            // delivered only once even if the event is broadcast again.
            addressBookFragment.onUpgradedToPaid();
        }
    };

    ////////////////////////
    // LifeCycle Listeners

    @Override
    protected String getScreenName() {
        return "Contacts";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ContactsActivity", "ContactsActivity onCreate");
        setContentView(R.layout.activity_contacts);

        // Published before the services below are started, so anything that reads
        // ContactsActivity.instance sees this activity.
        instance = this;

        try {
            contactsHelper = new NetworkApi(this);
        } catch (InvalidClassException e) {
            e.printStackTrace();
        }

        settings = new SettingsManager(this);

        // A stored value of 0 means the time has never been set, so the first launch seeds it with
        // the current time.
        if(settings.getLastUpdateTime() == 0) {
            settings.setLastUpdateTime(new Date().getTime());
        }

        container = findViewById(R.id.container);

        // Matched by the unregister in onDestroy and by the receiver's own unregister when it
        // fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(freeToPaidReceiver, new IntentFilter("free_to_paid_event"));

        toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // setup view pager
        viewPager = findViewById(R.id.viewpager);
        // With swiping off, the page changes only through the tabs, selectTab or setCurrentItem.
        viewPager.setIsSwipeable(false);

        // setup the tabs
        viewPager.setOffscreenPageLimit(4);
        // Fragments are added in tab order: 0 recent, 1 updates, 2 address book, 3 settings.
        // selectTab's range check and the analytics switch rely on this order. The offscreen limit
        // of 4 keeps all four pages alive, so the fragment fields stay attached to their views.
        recentContactsFragment = new RecentContactsFragment();
        addressBookFragment = new AddressBookFragment();
        SettingsActivity settingsFrag = new SettingsActivity();
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(recentContactsFragment, "Recent Contacts");
        adapter.addFragment(new UpdatesFragment(), "Updates");
        adapter.addFragment(addressBookFragment, "Address Book");
        adapter.addFragment(settingsFrag, "Settings");
        viewPager.setAdapter(adapter);

        // custom view for the tabs
        tabLayout = findViewById(R.id.tabs);

        // Tabs are added in the same order as the pager pages, and each one gets a custom view
        // with the icon and badge views that setTabBadgeCount looks up.
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.search_tab)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.update_tab)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.contacts_tab)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.settings_tab)));

        // Fetched once and captured by the listener, which null-checks it before hiding the
        // keyboard.
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager, clears that tab's badge and stores the position
                // in the static field, so onStart and onResume can restore it.
                viewPager.setCurrentItem(tab.getPosition(), true);
                setTabBadgeCount(tab.getPosition(), 0);
                selectedTabIndex = tabLayout.getSelectedTabPosition();

                // hides soft keyboard after switching tabs
                if (inputMethodManager != null && tab.getCustomView() != null) {
                    inputMethodManager.hideSoftInputFromWindow(tab.getCustomView().getWindowToken(),
                            0);
                }

                // analytics tracking
                switch (tab.getPosition()){
                    // recent calls
                    case 0:
                        getAnalytics().trackScreenWithClass(ContactsActivity.this, "Call_Log", "RecentContactFragment");
                        break;

                    // Updates
                    case 1:
                        getAnalytics().trackScreenWithClass(ContactsActivity.this, "Updates", "UpdatesFragment");
                        break;

                    // phone book
                    case 2:
                        getAnalytics().trackScreenWithClass(ContactsActivity.this, "Address_Book", "AddressBookFragment");
                        break;

                    // settings
                    case 3:
                        getAnalytics().trackScreenWithClass(ContactsActivity.this, "Settings", "SettingsFragment");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

        // if user has call-log permissions already, start the call-log change service
        if(DeviceIdUtils.isPermissionGranted(this, Manifest.permission.READ_CALL_LOG) &&
                callLogChangeIntent == null && !isFinishing()) {
            // In a fresh instance both intent fields are still null here; the checks match the
            // other start sites, which skip starting a service that is already running.
            callLogChangeIntent = new Intent(this, CallLogChangeService.class);
            startService(callLogChangeIntent);
        }

        if(DeviceIdUtils.isPermissionGranted(this, Manifest.permission.READ_CONTACTS) &&
                contactChangeIntent == null && !isFinishing()) {
            contactChangeIntent = new Intent(this, ContactChangeService.class);
            startService(contactChangeIntent);
        }

        // instantiate the network change receiver to be linked to this activity class
        connectivityReceiver = new NetworkChangeReceiver(this, "ContactsActivity");

        // Opts this installation in to the Sfmc service using the stored settings.
        SfmcApi sfmcApi = SfmcApi.getInstance(this);
        sfmcApi.optInToSfmc(settings);
    }

    // init the call-log loader
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader 1 is the only id this activity uses. Null projection and selection read every
        // column of every call, and DATE DESC puts the newest call first. Any other id gets null.
        if(id == 1) {
            return new CursorLoader(this, CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " DESC");
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy. The receiver may already have removed itself when
        // it fired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(freeToPaidReceiver);
        super.onDestroy();
        Log.d("ContactsActivity", "ContactsActivity onDestroy");
        // Stops only the services this instance started, then clears the static pointer so later
        // callbacks do not reach a destroyed activity, and finally closes the Realm handle.
        if(contactChangeIntent != null) stopService(contactChangeIntent);
        if(callLogChangeIntent != null) stopService(callLogChangeIntent);
        instance = null;
        ModelManager.getInstance().closeRealm(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ContactsActivity", "ContactsActivity onPause");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after resume has fully finished, when fragment transactions such as showing the
        // dialog fragment are allowed.
        showRatingsPrompt();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 comes from the READ_CONTACTS request and code 1 from requestCallPermissions. Only
        // grantResults[0] is checked; for code 1 that is READ_CALL_LOG, the first entry of its
        // array. Both outcomes log an analytics event with "granted" set to "true" or "false".
        if (requestCode == 0 || requestCode == 1) {
            Bundle metadata = new Bundle();
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                metadata.putString("granted", String.valueOf(true));
                // contacts permission request
                if(requestCode == 0) {
                    if(addressBookFragment != null) {
                        addressBookFragment.updatePermissionState();
                        addressBookFragment.onPermissionGranted();
                    }
                    // A fresh contacts grant starts the sync at once, without waiting for the next
                    // resume.
                    startContactsSync();
                    getAnalytics().logEvent("contact_permissions", metadata);
                } else {
                    // A call-log grant starts loader 1, whose result leads into the contacts and
                    // call-log imports.
                    initCallLogLoader();
                    getAnalytics().logEvent("call_log_permissions", metadata);
                }
            } else {
                // permission denied or canceled
                metadata.putString("granted", String.valueOf(false));
                if(requestCode == 0) {
                    addressBookFragment.updatePermissionState();
                    getAnalytics().logEvent("contact_permissions", metadata);
                } else {
                    // Denial only refreshes the recent tab's spinner, so no call-log loading
                    // starts.
                    recentContactsFragment.updateSpinner();
                    getAnalytics().logEvent("call_log_permissions", metadata);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ContactsActivity", "ContactsActivity onResume");

        // These static flags are cleared before acting on them, so each request runs once on the
        // next resume. initialSyncStarted stays false until the first resume after start or log-out
        // (AppUtils.logOut clears it), which starts the contacts sync and import.
        if(pendingContactsSync || !initialSyncStarted) {
            pendingContactsSync = false;
            initialSyncStarted = true;
            startContactsSync();
        }

        if(pendingCallLogRefresh) {
            pendingCallLogRefresh = false;
            checkRecentCallsForTelemarketers();
        }

        // Reselects the stored tab so the tab strip matches the pager; its listener also clears
        // the badge and logs the screen.
        TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedTabIndex);
        if(selectedTab != null) {
            selectedTab.select();
        }

        if (instance == null) {
            instance = this;  // in case the activity is brought back from home via onResume
        }

        // Runs on every resume, but only syncs the blocked list when the check below finds it due.
        checkBlockedListUpdate();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ContactsActivity", "ContactsActivity onStart");
        // Restores the page before the tab strip is reselected in onResume.
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setCurrentItem(selectedTabIndex);

        // onStop sets this to null, so each start after a stop builds a new receiver.
        if(connectivityReceiver == null)
            connectivityReceiver = new NetworkChangeReceiver(ContactsActivity.this, "ContactsActivity");

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter filter = new IntentFilter();
        // These two actions are what SyncStatusReceiver reports back to this activity, for example
        // through onSyncFinished and onBlockedListUpdated. A new receiver is registered on each
        // start and removed in onStop.
        filter.addAction("dalvovia.com.spokeomobile.contacts.sync.service.ACTION");
        filter.addAction("BLOCKED_LIST_UPDATE_COMPLETE");
        syncReceiver = new SyncStatusReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("ContactsActivity", "ContactsActivity onStop");

        // Removes the receiver registered in onStart; the connectivity receiver is null-checked
        // because onStop sets it to null.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);

        if(connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = null;
    }

    ////////////////////////
    // Connection listeners

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("ContactsActivity", "connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    //////////////
    // Navigation

    public void selectTab(int index) {
        // Only indices 0 to 3 have tabs, so anything outside that range is ignored.
        if(index < 0 || index > 3) return;

        TabLayout.Tab selectedTab = tabLayout.getTabAt(index);
        if (selectedTab != null)
            selectedTab.select();

        // Set explicitly because selecting a tab that is already selected calls onTabReselected,
        // not onTabSelected, which would leave the pager and badge unchanged.
        viewPager.setCurrentItem(index, true);
        setTabBadgeCount(index, 0);
    }

    // /////////////////
    // Permission requests

    public void requestContactsPermission(final boolean callContactsAlso) {
        // When the user confirms, callContactsAlso sends the call-related group with request code
        // 1; otherwise only READ_CONTACTS is requested, with code 0.
        DialogUtils.showPermissionDialog(this, callContactsAlso, (dialog, which) -> {
            if(callContactsAlso) {
                requestCallPermissions();
            } else {
                ActivityCompat.requestPermissions(ContactsActivity.this,
                        new String[] { Manifest.permission.READ_CONTACTS }, 0);
            }
        });
    }

    private void requestCallPermissions() {
        // ANSWER_PHONE_CALLS was added in API 26 (O), so it is requested only on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityCompat.requestPermissions(ContactsActivity.this,
                    new String[]{Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.PROCESS_OUTGOING_CALLS}, 1);
        } else {
            ActivityCompat.requestPermissions(ContactsActivity.this,
                    new String[]{Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.PROCESS_OUTGOING_CALLS}, 1);
        }
    }

    //////////////////////
    // Address book routines

    @Override
    public void onFinished() {
        // establish proper view
        runOnUiThread(() -> {
            // Work is posted to the UI thread because it touches fragment views and starts a
            // loader.
            if(addressBookFragment != null) {
                addressBookFragment.refreshContacts();
                addressBookFragment.updatePermissionState();
            }
            if(settings != null) {
                settings.setLastUpdateTime(new Date().getTime());
            }
            // start loader to import call logs
            if(DeviceIdUtils.isPermissionGranted(getBaseContext(), Manifest.permission.READ_CALL_LOG)) {
                getLoaderManager().initLoader(1, null, this);
            } else {
                contactsHelper.importContacts(this);
                // with no phone permission.  i.e. can't check VIP calls above, show recent callers list after importing contacts
                recentContactsFragment.updateSpinner();
            }
        });
    }

    @Override
    public void onSyncFinished() {
        Log.d("ContactsActivity", "connectionsFinished");
        runOnUiThread(() -> {
            recentContactsFragment.hideLoadingScreen();
            recentContactsFragment.setRefreshing(false);
            addressBookFragment.setLoading(false);
            // Cleared before the reload below, so rows are rebuilt from the newly synced data.
            CallLogAdapter.clearCache();
            recentContactsFragment.updateSpinner();
            recentContactsFragment.loadCallLog(settings.getSortOrder());
            addressBookFragment.refreshContacts();
            ContactsActivity.this.getAnalytics().trackContactAndCallCounts(ContactsActivity.this);
        });
    }

    @Override
    public void onStarted() {
        // Sync has started, so the address book's loading state is cleared and the contact change
        // service is started if this instance has not started it yet.
        addressBookFragment.setLoading(false);

        // start the contact change service if not already started
        if(contactChangeIntent == null) {
            contactChangeIntent = new Intent(this, ContactChangeService.class);
            startService(contactChangeIntent);
        }
    }

    @Override
    public void onProgress(int count) {
        if(addressBookFragment != null)
            addressBookFragment.setImportProgress(count);
    }

    public void startContactsSync() {
        // Skipped while the activity is closing, so no service is started for an activity that is
        // going away.
        if(isFinishing()) return;

        // determine that we still have contact permissions
        if(DeviceIdUtils.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            // start the intentservice to import contacts in the background
            Intent intent = new Intent(this, ContactSyncService.class);
            startService(intent);
        } else {
            // Without contacts permission there is nothing to sync, so onFinished is called
            // directly and the call-log path still runs.
            addressBookFragment.updatePermissionState();
            onFinished();
        }
    }

    @Override
    public void onAddressBookFailed() {
        addressBookFragment.updatePermissionState();
        addressBookFragment.setLoading(false);
        runOnUiThread(() -> {
            // Telemarketer lookup still runs when the address book fails, using whatever calls are
            // already stored.
            collectUnknownNumbers();
            recentContactsFragment.setRefreshing(false);
        });
    }

    @Override
    public void onConnectionsFailed() {
        runOnUiThread(() -> {
            recentContactsFragment.setRefreshing(false);
            addressBookFragment.setLoading(false);
            recentContactsFragment.loadCallLog(settings.getSortOrder());
            recentContactsFragment.updateSpinner();
            addressBookFragment.refreshContacts();
            addressBookFragment.updatePermissionState();
        });
    }

    //////////////////////////////
    // Show ratings popup
    private void showRatingsPrompt() {
        // Both RatingPopupUtils checks must pass, and ratingsShown limits the dialog to once per
        // activity instance.
        if(RatingPopupUtils.canShowRatingPopup(this)) {
            if(!ratingsShown && RatingPopupUtils.shouldShowRatingPopup(this)) {
                ratingsShown = true;
                RatingsDialogFragment ratingsFrag = new RatingsDialogFragment();
                ratingsFrag.show(getSupportFragmentManager(), "ratings_pop_up");
            }
        }
    }

    //////////////////////////////////
    // Call-log implementation

    private void initCallLogLoader() {
        // Same permission rule as in onFinished: loader 1 when READ_CALL_LOG is granted, otherwise
        // only the spinner is refreshed.
        if(DeviceIdUtils.isPermissionGranted(this, Manifest.permission.READ_CALL_LOG)) {
            getLoaderManager().initLoader(1, null, this);
        } else {
            recentContactsFragment.updateSpinner();
        }
    }

    private void updateBlockedListTimestamp() {
        // Syncs the blocked numbers, clears the UserHasViewedProfile flag and stores the current
        // time, so the next checkBlockedListUpdate measures from now.
        Date date = new Date();
        ModelManager.syncBlockedNumbers(this);
        settings.setFlag(Constants.PrefKey.UserHasViewedProfile, false);
        settings.setLong(Constants.PrefKey.LastBlockedPhoneNumbersUpdatedAt, date.getTime());
    }

    private void checkBlockedListUpdate() {
        long lastTime = settings.getLong(Constants.PrefKey.LastBlockedPhoneNumbersUpdatedAt);
        // A stored time of 0 means no refresh has been recorded, so in that case only the flag can
        // start one; with both 0 and false nothing happens.
        if(lastTime != 0 || settings.getFlag(Constants.PrefKey.UserHasViewedProfile))  {
            // A refresh runs when at least Constants.blockedListRefreshDays days have passed since the
            // last one, or when the flag is set. The refresh clears the flag and stores the
            // current time.
            if(DateHelper.daysBetween(new Date(), new Date(lastTime)) >= Constants.blockedListRefreshDays ||
                    settings.getFlag(Constants.PrefKey.UserHasViewedProfile))
                updateBlockedListTimestamp();
        }
    }

    // collect the unknown numbers from the call log and
    //  throw them to an async task for confirmation from the server
    private void collectUnknownNumbers() {
        // mark contacts whose numbers are already in the synced telemarketer list
        markSyncedNumbers();

        // Only numbers exactly 10 characters long are kept, and numbers already in the stored
        // telemarketer map are skipped. Duplicates are kept at this point and removed later in
        // lookupPendingNumbers.
        final List<String> unknowns = new ArrayList<>();
        // all calls in the current sort order
        List<CallLogEntry> callLogs = ModelManager.getCalls(this, settings.getSortOrder(), Constants.FilterMode.NoFilter);

        // save previously checked known telemarketers to a list and use that to filter
        //  out for the server query
        Map<String, String> knownTelemarketers = ModelManager.getTelemarketerNumbers(null, this);

        // create a list of unknown numbers from call-log
        for(CallLogEntry call : callLogs) {
            // ignore calls which aren't complete, domestic phones
            if(call.getNumber().length() != 10) continue;
            // skip numbers already known as telemarketers
            if(!knownTelemarketers.containsKey(call.getNumber())) {
                // Example: calls from 2025550100, 2025550100 and +12025550100, with none of them
                // known, give two copies of 2025550100; the 12-character form is skipped.
                unknowns.add(call.getNumber());
            }
        }

        // With no candidates this returns before touching pendingNumbers, so the previous list and
        // counter stay as they were.
        if(unknowns.size() < 1) return;
        pendingNumbers = unknowns;
        processedCount = 0;
        lookupPendingNumbers();
    }

    private void markSyncedNumbers() {
        // Copying into a HashSet drops duplicate numbers, so each number is looked up only once
        // below.
        Set<String> syncedPhoneNumbers = new HashSet(BlockListHelper.getTelemarketerPhoneNumbers(this));
        if(syncedPhoneNumbers.size() == 0) return;

        // flag the contacts found for each synced number
        Realm realm = ModelManager.getInstance().openRealm(this);
        // Realm cannot begin a transaction while one is already open, so any open transaction is
        // committed first.
        if(realm.isInTransaction()) realm.commitTransaction();
        realm.beginTransaction();
        for(String number : syncedPhoneNumbers) {
            // Each number marks its primary contact; numbers without one are skipped, and all
            // changes are committed together in one transaction.
            Contact contact = ModelManager.getPrimaryContact(number, this, realm);
            if(contact != null) {
                contact.setTelemarketer(true);
                contact.setTelemarketerCheckDate(new Date().getTime());
            }
        }
        realm.commitTransaction();
    }

    // check the newest call-log number for telemarketer status
    public void refreshRecentCalls() {
        checkRecentCallsForTelemarketers();
    }

    private void checkRecentCallsForTelemarketers() {
        // The Recent order is relied on to put the newest call at index 0.
        List<CallLogEntry> callLogs = ModelManager.getCalls(this, CallLogUtils.CallType.Recent, Constants.FilterMode.NoFilter);
        if(callLogs.size() > 0) {
            CallLogEntry newestCall = callLogs.get(0);
            LabeledValue phone = ModelManager.getPhoneWithNumber(newestCall.getNumber(), this, null);
            // If no stored phone matches the newest number, nothing is requested and the list is
            // not reloaded.
            if (phone != null) {
                // hit the api if not verified
                if (!phone.hasVerified()) {
                    // ping the server for telemarketer check
                    RestClient.getTelemarketer(newestCall.getNumber(), this, response -> {
                        String expectedNumber = newestCall.getNumber();
                        try {
                            // Reads data.caller_id.is_telemarketer, which defaults to false when
                            // absent. A missing data or caller_id object throws a JSONException
                            // that is caught here, which also skips the reload.
                            JSONObject jsonObject = response.getJSONObject("data").getJSONObject("caller_id");
                            boolean isTelemarketer = jsonObject.optBoolean("is_telemarketer", false);
                            // Contacts and phone are updated only while a stored phone still
                            // matches the number. Only positive results are added to the static
                            // map.
                            if (ModelManager.getPhoneByNumber(expectedNumber, instance) != null) {
                                ModelManager.setContactsChecked(ModelManager.getContactsForNumber(expectedNumber, instance, null), isTelemarketer, instance);
                                ModelManager.setPhoneTelemarketer(expectedNumber, isTelemarketer, instance);
                                if(isTelemarketer) {
                                    telemarketerNumbers.put(expectedNumber, expectedNumber);
                                }
                            }
                            recentContactsFragment.loadCallLog(settings.getSortOrder(), true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }, error -> {
                        Log.d("ContactsActivity", "Cant retrieve telemarketing: " + error.getMessage());
                        NetworkResponse networkResponse = error.networkResponse;
                        // A rate-limited status code shows a dialog. The list is reloaded for
                        // every error, so the screen still shows the stored data.
                        if(networkResponse != null && ApiEndpoints.isRateLimited(networkResponse.statusCode)) {
                            String message = "Too many server requests have been initiated.  \n\n  Will attempt to process recent call log changes later once server connections are enabled again.  \n\n Please try again later.";
                            showRequestDeniedDialog(message);
                        }
                        recentContactsFragment.loadCallLog(settings.getSortOrder());
                    });
                } else {
                    recentContactsFragment.loadCallLog(settings.getSortOrder());
                }
            }
        }
    }

    private void showRequestDeniedDialog(String message) {
        DialogUtils.showMessageDialog("Server request denied", message, this);
    }

    // query the server for telemarketer info on the unknown numbers
    public void lookupPendingNumbers() {
        // Null until collectUnknownNumbers has stored a list.
        if(pendingNumbers == null) return;

        // only continue while there are numbers left to process
        if(processedCount < pendingNumbers.size()) {
            // Work is done only while processedCount is below the size of pendingNumbers.
            // collectUnknownNumbers sets it back to 0 with each new list, so each list is sent
            // once.
            Map<String, String> existingNumbers = new HashMap<>();
            List<String> filteredNumbers = new ArrayList<>();
            for(String number : pendingNumbers) {
                // Example: pendingNumbers [2025550100, 0000000000, 2025550100, 2025550111] sends
                // [2025550100, 2025550111], and processedCount reaches 4, its size, so calling
                // again with the same list does nothing. The all-zero number and repeats are
                // filtered out, but every entry is counted.
                if(!number.contentEquals("0000000000") && existingNumbers.get(number) == null) {
                    filteredNumbers.add(number);
                    existingNumbers.put(number, number);
                }
                processedCount++;
            }

            // look up the unique numbers on a background task
            new TelemarketerLookupTask(this).execute(filteredNumbers);
        }
    }

    /**
     * As an inner class it reads the activity's fragment and settings fields directly. It also
     * keeps an explicit activity reference, which is passed as the Context for requests.
     */
    private class TelemarketerLookupTask extends AsyncTask<List<String>, Void, Long> {

        public ContactsActivity activity;

        TelemarketerLookupTask(ContactsActivity activityInstance) {
            activity = activityInstance;
        }

        @SafeVarargs
        @Override
        protected final Long doInBackground(List<String>... lists) {
            // Only the first list passed to execute is used, and it is copied before batching.
            List<String> numbers = new ArrayList<>(lists[0]);
            List<String> batch = new ArrayList<>();
            // now loop through the numbers and call getTelemarketers in chunks of 20;
            for(String number : numbers) {
                // Example with 45 numbers: the 21st number sends the first 20 and starts a new
                // batch, the 41st sends the next 20, and the final 5 go out after the loop. Only
                // that last call passes true.
                if(batch.size() < 20) {
                    batch.add(number);
                } else {
                    // perform the request
                    lookupTelemarketers(batch, false);
                    // clear the list for the next set of numbers
                    batch.clear();
                    batch.add(number);
                }
            }
            // Requests are issued with response callbacks, so the answers can arrive after this
            // method returns.
            if(batch.size() > 0) {
                // query final set of numbers
                lookupTelemarketers(batch, true);
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long response) {
            // Runs on the UI thread, as AsyncTask guarantees. The key is built from every
            // telemarketer recorded in the static map, including those from earlier runs.
            List<String> telemarketers = new ArrayList<>(telemarketerNumbers.keySet());
            if(telemarketers.size() > 0)
                ContactsUtils.buildLookupKey(null, telemarketers, activity);
            runOnUiThread(() -> {
                recentContactsFragment.loadCallLog(settings.getSortOrder());
                recentContactsFragment.updateSpinner();
            });
        }

        private void lookupTelemarketers(List<String> list, boolean updateLists) {
            RestClient.getTelemarketers(list, activity, response -> {
                // A response without phone_lookups is ignored, with no reload and no log entry.
                if(!response.has("phone_lookups")) {
                    return;
                }
                try {
                    JSONArray rootArray = response.getJSONArray("phone_lookups");
                    for(int i = 0; i < rootArray.length(); i++) {
                        JSONObject dataObj = rootArray.getJSONObject(i);
                        String phoneNumber = null;
                        if(dataObj.has("phone_number")) {
                            phoneNumber = dataObj.getString("phone_number");
                        }
                        if(dataObj.has("phone_info")) {
                            JSONObject infoObj = dataObj.getJSONObject("phone_info");
                            // Only entries whose phone_info has is_telemarketer set to true and
                            // whose number matches a stored phone are recorded. Negative answers
                            // leave contacts unchanged.
                            if(infoObj.has("is_telemarketer") && infoObj.getBoolean("is_telemarketer")) {
                                if(ModelManager.getPhoneByNumber(phoneNumber, instance) != null) {
                                    ModelManager.setContactsChecked(ModelManager.getContactsForNumber(phoneNumber, instance, null), true, instance);
                                    ModelManager.setPhoneTelemarketer(phoneNumber, true, instance);
                                    telemarketerNumbers.put(phoneNumber, phoneNumber);
                                }
                            }
                        }
                    }
                    // Only the final batch (updateLists true) rebuilds the lookup key, so earlier
                    // batches do not repeat that work.
                    if(updateLists && telemarketerNumbers.keySet().size() > 0) {
                        List<String> telemarketers = new ArrayList<>(telemarketerNumbers.keySet());
                        if(telemarketers.size() > 0)
                            ContactsUtils.buildLookupKey(null, telemarketers, instance);
                    }

                    // Posted to the UI thread because it reloads the list and may start the
                    // contact change service.
                    runOnUiThread(() -> {
                        // the answer may come after onPostExecute reloaded the list
                        recentContactsFragment.loadCallLog(settings.getSortOrder());
                        // start the contact change service if not already started
                        if(DeviceIdUtils.isPermissionGranted(getBaseContext(), Manifest.permission.READ_CONTACTS) &&
                            contactChangeIntent == null) {
                            contactChangeIntent = new Intent(getBaseContext(), ContactChangeService.class);
                            startService(contactChangeIntent);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("ContactsActivity", "Exception thrown processing response for getTelemarketers call.");
                    Log.e("ContactsActivity", "Exception => " + ex.getMessage());
                }
            }, error -> {
                // Errors are only logged; the list is not reloaded here.
                if(error != null) {
                    Log.e("ContactsActivity", "getTelemarketers error: " + error.getMessage());
                    error.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onImportFailed() {
        // A failed import still clears the refresh state and runs the telemarketer collection on
        // the calls already stored.
        recentContactsFragment.updateSpinner();
        recentContactsFragment.setRefreshing(false);
        collectUnknownNumbers();
    }

    @Override
    public void onCallLogImported() {
        // Collection runs first. updateBlockedListTimestamp then syncs the blocked numbers and
        // resets the refresh timer.
        collectUnknownNumbers();
        updateBlockedListTimestamp();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // no op
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor, so it is not closed here.
        if(loader.getId() == 1) {
            recentContactsFragment.setRefreshing(false);

            CallLogUtils.processCallLogCursor(this, cursor);

            // The static flag picks the next step: contacts not yet imported means importContacts,
            // whose onContactsImported callback then imports the call log; otherwise the call log
            // is imported directly.
            if(!NetworkApi.contactsImported) {
                contactsHelper.importContacts(this);
            } else {
                contactsHelper.importCallLog();
            }

            // start the call-log change service if not already started
            if(callLogChangeIntent == null) {
                callLogChangeIntent = new Intent(this, CallLogChangeService.class);
                this.startService(callLogChangeIntent);
            }
        }
    }


    @Override
    public void onBlockedListUpdated() {
        // Null-checked because a blocked-list broadcast can arrive at any point between onStart
        // and onStop.
        if(recentContactsFragment != null) {
            recentContactsFragment.loadCallLog(settings.getSortOrder());
        }
    }

    @Override
    public void onOnline() {
        Log.d("ContactsActivity", "running tasks that happened when offline.");
        // Coming back online runs the actions ModelManager queued while there was no connection.
        ModelManager.runOfflineActions(this);
    }

    public void setTabBadgeCount(int index, int count) {
        // get a reference to the badge
        final ImageView badge = Objects
                .requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(index)).getCustomView())
                        .findViewById(R.id.badge);
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private View createTabView(int resourceId) {
        // The layout must contain the icon and badge ids, which this method and setTabBadgeCount
        // look up.
        View tabView = getLayoutInflater().inflate(R.layout.tab_with_badge, null);
        ((ImageView) tabView
                .findViewById(R.id.icon)).setImageResource(resourceId);
        return tabView;
    }

    @Override
    public void onContactsImported() {
        // Contacts are done, so the call-log import is started next, on the UI thread.
        runOnUiThread(() -> contactsHelper.importCallLog());
    }

    @Override
    public void onOffline() {
        // The snackbar's action has an empty body, so tapping it does nothing beyond the
        // snackbar's own behaviour.
        SnackbarUtils.showNoInternetSnackbar(container, this, view -> {
        });
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onStateChanged(boolean isAddressBookImport) {
        // Only address-book import state changes can show the tip.
        if(isAddressBookImport) showFirstTimeTip();
    }

    private void showFirstTimeTip() {
        // now show the first-time tip
        SettingsManager settings = new SettingsManager(this);
        Log.d("ContactsActivity", "first time is " + settings.getFlag(Constants.PrefKey.FirstTime));
        // The flag is cleared before the popup is shown, so the tip appears at most once, even if
        // the activity is finishing and skips showing it.
        if(settings.getFlag(Constants.PrefKey.FirstTime)) {
            settings.setFlag(Constants.PrefKey.FirstTime, false);
            ContactsActivity.this.runOnUiThread(() -> {
                PopupDialog popupDialog = new PopupDialog(ContactsActivity.this);

                // The Handler is created inside runOnUiThread, so the dismissal 3500 ms later also
                // runs on the main thread and checks both that the popup is showing and that the
                // activity is not finishing.
                if(!isFinishing())
                    popupDialog.show();

                // schedule to dismiss after 3.5s
                (new Handler()).postDelayed(() -> {
                    // dismiss popup if shown to prevent window leak
                    if (popupDialog.isShowing() && !ContactsActivity.this.isFinishing())
                        popupDialog.dismiss();
                }, 3500);
            });
        }
    }

    @Override
    public void onScrollChanged(ScrollPositionListener.ScrollPosition position) {
        // Top expands the toolbar only when its height is 0, and Scrolled collapses it only when
        // its height is above 0, so repeated events start no new animation. Each animated value
        // goes to a HeightUpdateListener bound to the toolbar.
        ValueAnimator anim = null;
        switch (position) {
            case Top:
                // return if toolbar already expanded
                if(toolbar.getHeight() > 0) return;
                anim = (ValueAnimator) AnimatorInflater.loadAnimator(this, R.animator.toolbar_slide_in);
                break;
            case Scrolled:
                // return if toolbar already animated
                if(toolbar.getHeight() == 0) return;

                anim = (ValueAnimator) AnimatorInflater.loadAnimator(this, R.animator.toolbar_slide_out);
                break;
            default:
                break;
        }

        if(toolbar != null && anim != null) {
            anim.addUpdateListener(new HeightUpdateListener(toolbar));

            AnimatorSet set = new AnimatorSet();
            set.play(anim);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.start();
        }

    }
}
