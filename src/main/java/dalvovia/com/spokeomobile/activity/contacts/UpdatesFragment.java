/*
 * Tab that shows contact updates in a free-user or a paid-user layout. onResume loads updates,
 * clears the tab badge and starts billing. For free users the load waits until a contacts request
 * finishes, whether it succeeds or fails. onPause ends the billing connection. When the updates
 * service reports no updates, free users see the upgrade view, and paid users get an adapter built
 * from stored updates. That list is capped at 20 rows unless showAll is set, with a footer once
 * there are more than 20. Tapping an update opens WebViewActivity with a person id taken from the
 * contact or the update. The update total is saved to settings and drives the tab badge.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.updates.UpdatesFooterItem;
import dalvovia.com.spokeomobile.activity.contacts.updates.UpdatesItem;
import dalvovia.com.spokeomobile.activity.profile.BillingActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.Person;
import dalvovia.com.spokeomobile.data.model.UpdateEntry;
import dalvovia.com.spokeomobile.data.model.UpdateRecord;
import dalvovia.com.spokeomobile.data.model.UpdatesDao;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.play.BillingManager;
import dalvovia.com.spokeomobile.service.UpdatesService;
import dalvovia.com.spokeomobile.util.UrlUtils;

public class UpdatesFragment extends ContactsTabRecyclerFragment implements UpdatesItem.UpdateSelectionListener {
    RecyclerView recyclerView;

    View freeView;

    View paidView;

    SwipeRefreshLayout emptyView;

    private ContactsActivity contactsActivity;
    private BillingManager billing;


    private UpdatesAdapter adapter;

    private SettingsManager settings;

    /**
     * Total number of updates counted by the last buildItems pass, including those beyond maxRows.
     * getUpdateItems resets it.
     */
    private int updateCount;

    /**
     * Static, so one value is shared by every UpdatesFragment instance and outlives each of them.
     * setShowAll writes it through an instance reference.
     */
    private static boolean showAll = false;

    /**
     * Reads contact.getDetails() with no null check, so the contact must have details.
     * phone_number is the first listed number, or null when the list is empty or its first entry
     * is null.
     */
    private Intent createContactIntent(UpdateEntry update, Contact contact) {
        Person person = contact.getDetails();
        Intent intent = new Intent(getContext(), WebViewActivity.class);

        String phoneString = null;

        if (!person.phoneNumberList().isEmpty()){
            LabeledValue phoneNumberLabeledValue = person.phoneNumberList().get(0);
            if (phoneNumberLabeledValue != null) {
                phoneString = phoneNumberLabeledValue.valueText();
            }
        }

        // A pid already saved as the contact's person id wins. Otherwise the update's pid is used and
        // also stored on the contact, so later taps find it there.
        if (!TextUtils.isEmpty(contact.getPersonId())) {
            // Use saved pid if we have it
            intent.putExtra("personId", contact.getPersonId());

        } else if(update != null && update.hasPid() && (!TextUtils.isEmpty(update.getPidText()))){
            intent.putExtra("personId", update.getPidText());

            // Call to set updated pid info to contact's person id.
            ModelManager.getInstance().updatePersonId(getContext(), contact, update.getPidText());

            Log.d("UpdatesFragment", "pid info updated for contact");

        }
        intent.putExtra("phone_number", phoneString);

        // search_param is the update's name, and is added only when the update carries a pid.
        if (update!= null && update.hasPid()) {
            intent.putExtra("search_param", update.getNameText());

        }

        return intent;
    }

    /**
     * The badge shows only the growth since the last save. For example, saved 5 and total 8 give
     * newUnread 3. Saved 8 and total 6 give -2 and no badge, but 6 is still saved.
     */
    private void updateUnreadCount(int unreadCount) {
        int previous = settings.getUpdatesLogCount();
        int newUnread = unreadCount - previous;

        settings.setUpdatesLogCount(unreadCount);

        // Set badge count on any tab that isn't this one
        if (!isUpdatesTab() && newUnread > 0) {
            // The badge goes on tab index 1, the same index isUpdatesTab compares with.
            contactsActivity.setTabBadgeCount(1, newUnread);
        }

        // When the host is not a BaseActivity, each getAnalytics() call creates a new
        // AnalyticsUtils.
        if (getAnalytics() != null) {
            getAnalytics().trackValueEvent("Updates_Log_Count", "Updates_Log", unreadCount);
        }
    }


    /**
     * Does nothing without a context. Only the onNoUpdates path changes the views, and onUpdates
     * leaves them as they are.
     */
    private void loadUpdates() {

        if(  getContext() != null ) {

            UpdatesService updatesService = new UpdatesService(getContext());


            updatesService.fetchUserUpdates(new UpdatesService.UpdatesCallback() {
                @Override
                public void onNoUpdates(ArrayList<UpdateEntry> localContacts) {

                    // The result may arrive later, so it stops when getContext() is null, as loadUpdates
                    // does before starting.
                    if (getContext() == null) {
                        return;
                    }

                    boolean isFreeUser = SettingsManager.isFreeUser(UpdatesFragment.this.getContext());

                    // Free users see only freeView. Paid users see paidView, and
                    // createUpdateAdapter decides whether emptyView shows.
                    if (isFreeUser) {
                        Log.d("UpdatesFragment", "free user");
                        paidView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        freeView.setVisibility(View.VISIBLE);

                    } else {
                        Log.d("UpdatesFragment", "paid user");
                        freeView.setVisibility(View.GONE);
                        paidView.setVisibility(View.VISIBLE);

                        createUpdateAdapter();
                    }
                }

                @Override
                public void onUpdates(ArrayList<UpdateRecord> records) {

                }
            }, contactsActivity);

        }
    }

    private boolean isUpdatesTab() {
        // Reads the activity's static selected tab index, so the result follows whatever tab the
        // activity last recorded.
        return 1 == ContactsActivity.selectedTabIndex;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches billing.initialize() in onResume, so the connection is open only while the
        // fragment is resumed.
        billing.endConnection();

    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d("UpdatesFragment", "Updates Fragment onResume");

        boolean isFreeUser = SettingsManager.isFreeUser(getContext());

        if( isFreeUser ) {

            // Only free users wait for the contacts request, and loadUpdates runs on success and
            // on error alike.
            RestClient.getContacts(getContext(),
                    response -> {
                        loadUpdates();
                    },
                    error -> {
                        loadUpdates();
                    });
        }else{
            loadUpdates();
        }

        contactsActivity.setTabBadgeCount(1, 0);

        billing.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("UpdatesFragment", "Updates Fragment onCreateView");

        final View view = inflater.inflate(R.layout.fragment_updates, container, false);
        // Fills recyclerView, freeView, paidView and emptyView, and connects the activate and
        // search buttons.
        ButterKnife.bind(this, view);

        if(  getContext() != null ) {

            // settings is created only here, so methods that read it, such as updateUnreadCount
            // and activate, need onCreateView to have run with a context.
            settings = new SettingsManager(getContext());

            recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            recyclerView.setHasFixedSize(false);
            recyclerView.setItemAnimator(null);

            final SwipeRefreshLayout swipeContacts = view.findViewById(R.id.updates_swipe);
            swipeContacts.setOnRefreshListener(() -> {

                // The spinner is hidden at once, without waiting for the reload to finish.
                swipeContacts.setRefreshing(false);

                loadUpdates();
            });
            swipeContacts.setRefreshing(false);

            // emptyView is itself a SwipeRefreshLayout, so the empty state can also be pulled to
            // refresh.
            emptyView.setOnRefreshListener(() -> {

                emptyView.setRefreshing(false);

                loadUpdates();
            });
            emptyView.setRefreshing(false);

            // Both layouts start hidden until loadUpdates picks one.
            paidView.setVisibility(View.GONE);
            freeView.setVisibility(View.GONE);
        }

        return view;
    }

    void activate() {

        // The event is logged even when the fragment is detached and nothing else happens.
        if(getAnalytics() != null) {
            getAnalytics().trackCategoryEvent("Free_User_Button", "Updates_Log");
        }

        if (getContext() != null && isAdded()) {

            // Opens BillingActivity when in-app purchase is possible, and the upgrade page
            // otherwise.
            if (billing.canPurchase()) {
                startActivity(new Intent(this.getContext(), BillingActivity.class));
            } else {
                UrlUtils.openUpgradePage(getContext(), settings);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("UpdatesFragment", "Updates Fragment onCreate");

        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host is not a ContactsActivity.
        contactsActivity = (ContactsActivity) getActivity();


        // Initialize BillingManager
        billing = BillingManager.getInstance(getActivity().getApplication());
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    void search() {
        if(getContext() != null && isAdded()) {
            startActivity(new Intent(this.getContext(), SearchActivity.class));
        }
    }


    /**
     * The first successful call creates the adapter with drag handles and left-only swipe. Later
     * calls replace its data set. If recyclerView is null on the first call, adapter stays null so
     * that a later call can try again.
     */
    public void createUpdateAdapter(){
        Log.d("UpdatesFragment", "UpdatesFragment createUpdateAdapter");

        List<UpdateEntry> updates = UpdatesDao.queryUpdates( getContext(), null );
        List<AbstractFlexibleItem> items = new ArrayList<>();
        // With no updates the empty view shows, and an empty list still reaches the adapter, which
        // clears the old rows.
        if (updates.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            // the zero total is saved too, so later new entries count from it
            updateUnreadCount(0);
        } else {
            emptyView.setVisibility(View.GONE);
            items = getUpdateItems(updates);
        }

        if (adapter == null) {
            if (recyclerView == null) {
                return;
            }

            adapter = new UpdatesAdapter(items, this);
            recyclerView.setAdapter(adapter);


            adapter.setHandleDragEnabled(true);
            adapter.setSwipeEnabled(true);
            adapter.getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);

        } else {
            adapter.updateDataSet(items);
            adapter.notifyDataSetChanged();
        }
    }

    private List<AbstractFlexibleItem> getUpdateItems(List<UpdateEntry> updates) {
        Log.d("UpdatesFragment", "UpdatesFragment getUpdateItems");

        updateCount = 0;


        // For example, 35 updates with showAll false give maxRows 20, so there are 20 rows,
        // updateCount is 35 and a footer is added. With showAll true, all 35 rows are shown plus
        // the footer.
        int maxRows = 20;
        if( updates.size() < maxRows ){
            maxRows = updates.size();
        }


        if (showAll) {
            maxRows = updates.size();
        }

        List<AbstractFlexibleItem> items = buildItems(updates, maxRows);

        // The footer depends on the total counted rather than the rows shown, so it still appears
        // when every row is shown. showAll is passed to it.
        if (updateCount > 20) {
            items.add(new UpdatesFooterItem("VIEW MORE", "VIEW LESS", showAll, this));
        }
        //  ensure badge count is correct
        updateUnreadCount(updateCount);
        return items;
    }

    /**
     * Every entry adds one to updateCount, but only the first maxRows entries become rows.
     */
    private List<AbstractFlexibleItem> buildItems(List<UpdateEntry> updates, int maxRows) {
        final List<AbstractFlexibleItem> items = new ArrayList<>();

        for (int i = 0; i < updates.size(); i++) {

            final UpdateEntry update = updates.get(i);
            // A cid that is not an integer throws NumberFormatException. A value of -1 marks an
            // entry without a contact, which becomes a base.items.UpdatesItem.
            int contactId = Integer.parseInt( "" + update.getCidValue() );

            if(contactId != -1 ) {

                // The contact is looked up by contact id first and then by connection id, and may
                // still be null. onUpdateSelected handles that case.
                Contact contact = ModelManager.getContactByContactId(contactId, getContext(), null );
                if (contact == null) {
                    contact = ModelManager.getContactByConnectionId(contactId, getContext(), null);
                }

                // limit how many updates we show
                updateCount++;
                if (updateCount <= maxRows) {
                    items.add(new UpdatesItem(contact, update, this));
                }
            }else {
                // limit how many updates we show
                updateCount++;
                if (updateCount <= maxRows) {
                    items.add(new dalvovia.com.spokeomobile.base.items.UpdatesItem(update));
                }
            }
        }

        return items;
    }

    @Override
    public void onUpdateSelected(UpdateEntry update, Contact contact) {

        if(getAnalytics() != null) {
            getAnalytics().trackEvent("updates_view");
        }

        // Without a contact, only an update that has a pid opens anything. Otherwise the tap only
        // logs the analytics event.
        if(contact == null){

            if( update.hasPid() ) {

                Intent intentPid = createUpdateIntent(update);
                Log.d("UpdatesFragment", "info gotten from update object");
                startActivity(intentPid);
            }

        } else {
            Intent intentCId = createContactIntent(update, contact);
            Log.d("UpdatesFragment", "info gotten from contact object");
            startActivity(intentCId);
        }
    }


    /**
     * Uses only the update's pid and name, so no phone_number extra is added.
     */
    private Intent createUpdateIntent(UpdateEntry update) {
        Intent updateIntent = new Intent(getContext(), WebViewActivity.class);
        updateIntent.putExtra("personId", update.getPidText());
        updateIntent.putExtra("search_param", update.getNameText());

        return updateIntent;
    }




}
