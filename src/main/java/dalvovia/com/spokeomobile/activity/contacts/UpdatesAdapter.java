package dalvovia.com.spokeomobile.activity.contacts;

import android.util.Log;
import android.widget.Toast;

import d.a.b.u;

import g.a.b.g.a_2;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.contacts.updates.UpdatesItem;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.UpdatesDao;
import dalvovia.com.spokeomobile.items.local.LocalUpdateItem;

/**
 * Adapter for the updates list that deletes an update when its item is swiped.
 */
public class UpdatesAdapter extends g.a.b.b_2<a_2> {
    private static String logTag = "UpdatesAdapter";
    private UpdatesFragment fragment;
    private SettingsManager updateStore;

    /**
     * updateStore is built here only when fragment.o() is non-null. Every later use creates it
     * lazily under the same check.
     */
    UpdatesAdapter(List<a_2> items, UpdatesFragment f) {
        super(items, f);
        Log.d(logTag, "UpdatesAdapter constructor");
        fragment = f;
        if (fragment.o() != null) {
            updateStore = new SettingsManager(fragment.o());
        }
    }

    /**
     * Does nothing when fragment.o() is null. Otherwise it refreshes the fragment and shows a
     * toast.
     */
    private void showDeleteError() {
        if (fragment.o() == null) {
            return;
        }
        if (updateStore == null) {
            updateStore = new SettingsManager(fragment.o());
        }
        fragment.observeViewModel();
        Toast.makeText(fragment.o(), "An error occured on our end when deleting this update. Please try again", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the update whose item was swiped.
     */
    @Override
    public void c(int i, int i1) {
        super.c(i, i1);
        Log.d(logTag, "UpdatesAdapter onItemSwiped: " + i);
        // A swiped item of any other type triggers no deletion.
        a_2 it = m(i);
        if (it instanceof UpdatesItem) {
            deleteRemoteUpdate((UpdatesItem) it, i);
        } else if (it instanceof LocalUpdateItem) {
            deleteLocalUpdate((LocalUpdateItem) it, i);
        }
    }

    private void deleteRemoteUpdate(a_2 it, final int i) {
        UpdatesItem item = (UpdatesItem) it;
        final long updateId = item.getUpdateId();
        // The weak reference keeps the pending request from holding the fragment. If the fragment
        // is gone, the response is dropped.
        final WeakReference<UpdatesFragment> fragmentRef = new WeakReference<>(fragment);

        RestClient.deleteUpdate(item.getContactId(), fragment.o(), new d.a.b.p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                UpdatesFragment f = fragmentRef.get();
                if (f != null && f.o() != null ) {
                    try {
                        if (updateStore == null) {
                            updateStore = new SettingsManager(f.o());
                        }
                        // The local row, stored count and list change only after the server
                        // reports success. A false flag or a missing "success" key shows the error
                        // instead.
                        if (response.getBoolean("success")) {
                            Log.d(logTag, "UpdatesAdapter onItemSwiped delete success");
                            UpdatesDao.deleteUpdateById(f.o(), null, updateId);
                            // The stored count goes down by one for each deleted update.
                            int updateCount = updateStore.getUpdatesLogCount() - 1;
                            updateStore.setUpdatesLogCount(updateCount);
                            // The qualified this is needed inside the anonymous callback. The
                            // index is the one captured when the item was swiped.
                            UpdatesAdapter.this.r(i);
                            f.observeViewModel();

                        } else {
                            showDeleteError();
                        }

                    } catch (JSONException e) {
                        Log.d(logTag, "UpdatesAdapter onItemSwipe JSONException: " + e);
                        showDeleteError();
                    }
                }
            }
        }, new d.a.b.p.a_2() {
            @Override
            public void a(u error) {
                Log.e(logTag, "UpdatesAdapter onItemSwipe error: " + error);
                UpdatesFragment f = fragmentRef.get();
                if (f != null && f.o() != null) {
                    showDeleteError();
                }
            }
        });
    }

    /**
     * A local item is deleted at once with no server call, and then the same count and list
     * updates follow.
     */
    private void deleteLocalUpdate(LocalUpdateItem it, final int i) {
        if (fragment.o() == null) {
            return;
        }
        long contactId = it.getContactId();
        if (updateStore == null) {
            updateStore = new SettingsManager(fragment.o());
        }
        Log.d(logTag, "UpdatesAdapter onItemSwiped delete success");
        UpdatesDao.deleteUpdateById(fragment.o(), null, contactId);
        int updateCount = updateStore.getUpdatesLogCount() - 1;
        updateStore.setUpdatesLogCount(updateCount);
        r(i);
        fragment.observeViewModel();
    }
}
