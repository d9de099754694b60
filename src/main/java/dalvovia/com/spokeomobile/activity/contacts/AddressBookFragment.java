package dalvovia.com.spokeomobile.activity.contacts;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.views.ContactsSpinnerView;

/**
 * Address book tab: the stored device contacts with section letters, filtered by the search box.
 * While there is nothing to list, the spinner view shows the import prompt (no contacts
 * permission), the empty state, or the import progress reported by ContactSyncService.
 */
public class AddressBookFragment extends ContactsTabRecyclerFragment implements Refreshable, PhoneBookAdapter.ItemClickListener {
    private static final String TAG = "AddressBookFragment";

    TextView titleView;
    ContactsSpinnerView spinnerView;
    TextView searchView;

    private RecyclerView recyclerView;
    private PhoneBookAdapter adapter;
    private ContactsActivity contactsActivity;
    private Unbinder unbinder;

    /**
     * True from the permission grant until the sync reports back; the spinner shows the syncing
     * layout meanwhile.
     */
    private boolean loading;

    /**
     * True while the spinner shows import progress, so the syncing layout is set up only once per
     * import.
     */
    private boolean importing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "AddressBookFragment onCreate");
        // Fails with ClassCastException unless getActivity() returns a ContactsActivity.
        contactsActivity = (ContactsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_address_book, container, false);
        unbinder = ButterKnife.bind(this, v);

        recyclerView = v.findViewById(R.id.contacts_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new PhoneBookAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);

        // The spinner's import button asks for the contacts permission through refresh().
        spinnerView.setGrantClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshContacts();
        updatePermissionState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Each change of the search text filters the list by display name; an empty text shows all.
     */
    void onTextChanged(CharSequence text) {
        if (adapter != null) {
            adapter.getFilter().filter(text);
        }
    }

    @Override
    public void refresh() {
        if (contactsActivity != null) {
            contactsActivity.requestContactsPermission(false);
        }
    }

    @Override
    public void onItemClick(int position, Contact contact) {
        if (getActivity() instanceof BaseActivity && contact != null) {
            ((BaseActivity) getActivity()).openPersonPage(contact);
        }
    }

    /**
     * A paid account gets more from each contact, so the rows are read again.
     */
    public void onUpgradedToPaid() {
        refreshContacts();
    }

    /**
     * Called right before the contacts sync starts after the permission was granted.
     */
    public void onPermissionGranted() {
        setLoading(true);
    }

    /**
     * Reads the stored contacts into the list, keeping the current search text applied.
     */
    public void refreshContacts() {
        if (adapter == null || getContext() == null) {
            return;
        }
        List<Contact> contacts = ModelManager.getAllContactObjects(getContext(), null, true);
        adapter.setContacts(contacts);
        adapter.notifyDataSetChanged();
        if (searchView != null && !TextUtils.isEmpty(searchView.getText())) {
            onTextChanged(searchView.getText());
        }
    }

    /**
     * Shows the list when there are contacts to list. Otherwise the spinner shows the syncing
     * layout while loading, or else the import prompt (no permission) or the empty state.
     */
    public void updatePermissionState() {
        if (spinnerView == null || getContext() == null) {
            return;
        }
        boolean granted = DeviceIdUtils.isPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS);
        boolean hasContacts = adapter != null && adapter.getItemCount() > 0;

        if (granted && hasContacts && !loading) {
            importing = false;
            spinnerView.setVisibility(View.GONE);
            showList(true);
        } else if (loading) {
            if (!importing) {
                importing = true;
                spinnerView.setSyncing(true);
            }
            showList(false);
        } else {
            importing = false;
            spinnerView.setVisibility(View.VISIBLE);
            spinnerView.refreshState();
            showList(false);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updatePermissionState();
    }

    /**
     * progress is the percentage of device contacts imported so far. It is shown only while the
     * list is not, so a new sync of an address book already listed keeps the list on screen.
     */
    public void setImportProgress(int progress) {
        if (spinnerView == null || recyclerView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!importing) {
            importing = true;
            spinnerView.setSyncing(true);
            showList(false);
        }
        spinnerView.setSyncProgress(progress);
    }

    private void showList(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        recyclerView.setVisibility(visibility);
        titleView.setVisibility(visibility);
        searchView.setVisibility(visibility);
    }
}
