/*
 * Handles swipe-to-delete for the updates list, where a row is one of two item classes: one backed
 * by a server-side update and one stored only locally. A remote row is sent to
 * RestClient.deleteUpdate, and only when the reply carries a true success flag is it removed from
 * the local store by update id. A local row is removed from the store at once. Both paths lower
 * the stored updates-log count by one, remove the row and ask the fragment to rebuild its adapter,
 * while failures on the remote path end in showDeleteError.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.contacts.updates.UpdatesItem;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.UpdatesDao;

/**
 * Adapter for the updates list that deletes an update when its item is swiped.
 */
public class UpdatesAdapter extends FlexibleAdapter<AbstractFlexibleItem> {
    private static String logTag = "UpdatesAdapter";
    private UpdatesFragment fragment;
    /**
     * Holds the updates-log count. It stays null until a method runs while the fragment has a
     * context.
     */
    private SettingsManager updateStore;

    /**
     * updateStore is built here only when fragment.getContext() is non-null. Every later use creates it
     * lazily under the same check.
     */
    UpdatesAdapter(List<AbstractFlexibleItem> items, UpdatesFragment f) {
        super(items, f);
        Log.d(logTag, "UpdatesAdapter constructor");
        fragment = f;
        if (fragment.getContext() != null) {
            updateStore = new SettingsManager(fragment.getContext());
        }
    }

    /**
     * Does nothing when fragment.getContext() is null. Otherwise it refreshes the fragment and shows a
     * toast.
     */
    private void showDeleteError() {
        if (fragment.getContext() == null) {
            return;
        }
        if (updateStore == null) {
            updateStore = new SettingsManager(fragment.getContext());
        }
        fragment.createUpdateAdapter();
        Toast.makeText(fragment.getContext(), "An error occured on our end when deleting this update. Please try again", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the update whose item was swiped.
     */
    @Override
    public void onItemSwiped(int position, int direction) {
        // The superclass runs first, and the item is then read at the swiped position; rows of any
        // other class get no deletion.
        super.onItemSwiped(position, direction);
        Log.d(logTag, "UpdatesAdapter onItemSwiped: " + position);
        AbstractFlexibleItem it = getItem(position);
        if (it instanceof UpdatesItem) {
            deleteRemoteUpdate(it, position);
        } else if (it instanceof dalvovia.com.spokeomobile.base.items.UpdatesItem) {
            deleteLocalUpdate((dalvovia.com.spokeomobile.base.items.UpdatesItem) it, position);
        }
    }

    private void deleteRemoteUpdate(AbstractFlexibleItem it, final int position) {
        UpdatesItem item = (UpdatesItem) it;
        final long updateId = item.getUpdateId();
        // Both callbacks check this reference and the fragment's context, so a reply that arrives
        // after the fragment is gone deletes nothing, changes no count and removes no row.
        final WeakReference<UpdatesFragment> fragmentRef = new WeakReference<>(fragment);

        // The request is keyed by the item's contact id, while the local delete below uses its
        // update id.
        RestClient.deleteUpdate(item.getContactId(), fragment.getContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                UpdatesFragment f = fragmentRef.get();
                if (f != null && f.getContext() != null ) {
                    try {
                        if (updateStore == null) {
                            updateStore = new SettingsManager(f.getContext());
                        }
                        // A reply with no boolean success field throws JSONException and ends in
                        // the same error path as success=false.
                        if (response.getBoolean("success")) {
                            Log.d(logTag, "UpdatesAdapter onItemSwiped delete success");
                            UpdatesDao.deleteUpdateById(f.getContext(), null, updateId);
                            // The count is read and written back one lower, so 4 becomes 3; this
                            // happens once per confirmed deletion.
                            int updateCount = updateStore.getUpdatesLogCount() - 1;
                            updateStore.setUpdatesLogCount(updateCount);
                            // The qualified this is needed inside the anonymous callback. The
                            // item's index is looked up now, as the list may have shifted since
                            // the swipe.
                            UpdatesAdapter.this.removeItem(getGlobalPositionOf(item));
                            f.createUpdateAdapter();

                        } else {
                            showDeleteError();
                        }

                    } catch (JSONException e) {
                        Log.d(logTag, "UpdatesAdapter onItemSwipe JSONException: " + e);
                        showDeleteError();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "UpdatesAdapter onItemSwipe error: " + error);
                UpdatesFragment f = fragmentRef.get();
                if (f != null && f.getContext() != null) {
                    showDeleteError();
                }
            }
        });
    }

    private void deleteLocalUpdate(dalvovia.com.spokeomobile.base.items.UpdatesItem it, final int position) {
        // Without a context nothing is deleted, counted or removed.
        if (fragment.getContext() == null) {
            return;
        }
        long updateId = it.getUpdateId();
        if (updateStore == null) {
            updateStore = new SettingsManager(fragment.getContext());
        }
        Log.d(logTag, "UpdatesAdapter onItemSwiped delete success");
        UpdatesDao.deleteUpdateById(fragment.getContext(), null, updateId);
        int updateCount = updateStore.getUpdatesLogCount() - 1;
        updateStore.setUpdatesLogCount(updateCount);
        // Local rows are removed synchronously, so the swiped position still points at the same
        // row.
        removeItem(position);
        fragment.createUpdateAdapter();
    }
}
