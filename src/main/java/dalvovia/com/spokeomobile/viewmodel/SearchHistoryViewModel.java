/*
 * Feeds the search history screen. It turns the repository's stored searches into a flat list of
 * day headers and search rows, and keeps the server-side history preference in step with the
 * screen. The constructor observes the repository forever and requests up to 100 cached records;
 * each change passes through onChanged into buildHistoryItems, which publishes historyItems. Each
 * resume fetches the preference into historyEnabled, setHistoryEnabled reports a confirmed change
 * through toggleEvent, and request failures set loadError. After clearHistory or deleteItem the
 * list is not rebuilt here; it changes only when the repository's LiveData emits.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.updates.UpdateKey;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.RecentSearch;
import dalvovia.com.spokeomobile.data.search.SearchHistoryRepository;
import dalvovia.com.spokeomobile.util.DateHelper;

public class SearchHistoryViewModel extends BaseViewModel implements Observer<List<RecentSearch>>, LifecycleObserver {
    private final MutableLiveData<List<UpdateKey>> historyItems = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> historyEnabled = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> toggleEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadError = new MutableLiveData<>();
    /**
     * One repository per view model, built from the Application and observed for the view model's
     * whole life.
     */
    private final SearchHistoryRepository historyStore;

    public SearchHistoryViewModel(Application app) {
        super(app);
        historyStore = new SearchHistoryRepository(app);
        // subscribe to changes, update ui
        historyStore.getSearchHistories().observeForever(this);
        // load cached records
        historyStore.loadCachedSearchHistory(100);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void getSearchHistoryState() {
        RestClient.getSearchHistoryState(getApplication(), response -> {
            if (response != null) {
                try {
                    // A missing or non-boolean preference_value throws and is only printed, so
                    // neither historyEnabled nor loadError changes. A null response is likewise
                    // ignored.
                    boolean enabled = response.getBoolean("preference_value");
                    historyEnabled.setValue(new Event<>(enabled));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
            loadError.setValue(true);
            Log.e("SearchHistoryViewModel", error.toString());
        });
    }

    // clean up
    @Override
    public void onCleared() {
        super.onCleared();
        // observeForever is not bound to a lifecycle. This removal is what stops the repository's
        // LiveData from keeping and calling this view model after it is cleared.
        historyStore.getSearchHistories().removeObserver(this);
    }

    public void clearHistory() {
        historyStore.clearSearchHistory();
        getAnalytics().trackEvent("search_history_clear");
    }

    public LiveData<Boolean> getLoadError() {
        return loadError;
    }

    public LiveData<Event<Boolean>> getHistoryEnabled() {
        return historyEnabled;
    }

    public LiveData<List<UpdateKey>> getHistoryItems() {
        return historyItems;
    }

    public LiveData<Event<Boolean>> getToggleEvent() {
        return toggleEvent;
    }

    @Override
    public void onChanged(List<RecentSearch> recentSearches) {
        buildHistoryItems(recentSearches);
    }

    /**
     * Input order decides the layout. A header is emitted the first time its day appears and never
     * again, so the list must arrive grouped by day. A search from an already-seen day that
     * follows another day lands under the later header. An empty list publishes an empty list.
     */
    private void buildHistoryItems(List<RecentSearch> recentSearches) {
        List<UpdateKey> updates = new LinkedList<>();
        Set<String> dates = new HashSet<>();

        for (RecentSearch recentSearch : recentSearches) {
            // Today and yesterday use localized labels, and those same labels are the keys stored
            // in dates.
            if (DateHelper.isToday(recentSearch.parseSearchDate())) {
                String todayHeader = getApplication().getString(R.string.search_history_today);

                if (!dates.contains(todayHeader)) {
                    dates.add(todayHeader);
                    updates.add(new UpdateKey(todayHeader));
                }
            } else if (DateHelper.isYesterday(recentSearch.parseSearchDate())) {
                String yesterdayHeader = getApplication().getString(R.string.search_history_yesterday);

                if (!dates.contains(yesterdayHeader)) {
                    dates.add(yesterdayHeader);
                    updates.add(new UpdateKey(yesterdayHeader));
                }
            } else if (!dates.contains(recentSearch.searchDateText())) {
                dates.add(recentSearch.searchDateText());
                updates.add(new UpdateKey(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(recentSearch.parseSearchDate()).toUpperCase()));
            }

            // Every search gets its own row, placed after any header it triggered.
            updates.add(new UpdateKey(recentSearch));
        }

        historyItems.setValue(updates);
    }

    public void deleteItem(UpdateKey key) {
        // The analytics event is tracked right after the delete request, whatever its result.
        historyStore.deleteSearchHistory(key.getSearch());
        getAnalytics().trackEvent("search_history_delete");
    }

    /**
     * enabled is the requested state. The screen learns that the server accepted it only through
     * toggleEvent.
     */
    public void setHistoryEnabled(boolean enabled) {
        RestClient.setSearchHistoryState(enabled, getApplication(), response -> {
            try {
                // toggleEvent carries the requested value only when the server reports success. A
                // false success, like an unreadable answer, sets loadError.
                if (response != null && response.getBoolean("success")) {
                    toggleEvent.setValue(new Event<>(enabled));
                } else {
                    loadError.setValue(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadError.setValue(true);
            }
        }, error -> {
            loadError.setValue(true);
            Log.e("SearchHistoryViewModel", error.toString());
        });
    }
}
