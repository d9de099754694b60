/*
 * One LiveData carries the history list to observers. loadCachedSearchHistory fills it at once
 * from the local store. The fetch, clear and delete methods first call the service, and only in
 * its success callback change the local store and publish a fresh local read. On a service error
 * they just log, so the list stays as it was. amount is shared state, set by the two load methods
 * and reused by clear and delete, so those publish 0 entries if neither load ran first.
 */
package dalvovia.com.spokeomobile.data.search;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.RecentSearch;

/**
 * The user's search history: kept in Realm, refreshed from the service, newest first.
 */
public class SearchHistoryRepository {

    private static final String TAG = "SearchHistoryRepository";

    private final Application application;
    private final MutableLiveData<List<RecentSearch>> searchHistories = new MutableLiveData<>();
    // how many entries the last load asked for; later changes publish that many again
    private int amount;

    public SearchHistoryRepository(Application application) {
        this.application = application;
    }

    public LiveData<List<RecentSearch>> getSearchHistories() {
        return searchHistories;
    }

    public void loadCachedSearchHistory(int amount) {
        this.amount = amount;
        // setValue publishes synchronously, so this must run on the main thread; the callbacks
        // below use postValue instead.
        searchHistories.setValue(ModelManager.getRecents(application, amount));
    }

    /**
     * The service's entries ("search_histories": id, search_type, search_string, url, created_at
     * as MM/dd/yyyy, newest first) are stored, the search string as both name and query, then the
     * stored list is published.
     */
    public void fetchSearchHistory(int amount) {
        this.amount = amount;
        // The response arrives later, on a callback, so the list is not updated when this method
        // returns.
        RestClient.getSearchHistory(application, response -> {
            try {
                JSONArray entries = response.getJSONArray("search_histories");
                List<RecentSearch> searches = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // getLong throws when an id is missing, which ends the loop before saveRecents
                    // runs, so nothing from this response is stored; missing text fields become
                    // empty strings through optString.
                    searches.add(new RecentSearch(entry.getLong("id"),
                            entry.optString("search_string"),
                            entry.optString("search_string"),
                            entry.optString("url"),
                            entry.optString("created_at")));
                }
                ModelManager.saveRecents(searches, application);
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
            // This runs even after a JSONException, republishing the stored list. It reads
            // this.amount at response time, so a load call made while the request was in flight
            // changes the count.
            searchHistories.postValue(ModelManager.getRecents(application, this.amount));
        }, error -> Log.w(TAG, "fetchSearchHistory: " + error));
    }

    public void clearSearchHistory() {
        RestClient.deleteSearchHistory(application, response -> {
            // Local rows are deleted only after the service confirms the deletion.
            ModelManager.deleteRecents(application);
            searchHistories.postValue(ModelManager.getRecents(application, amount));
        }, error -> Log.w(TAG, "clearSearchHistory: " + error));
    }

    public void deleteSearchHistory(RecentSearch search) {
        RestClient.deleteSearchHistoryEntry(search, application, response -> {
            // The entry is matched locally by its idValue.
            ModelManager.deleteRecent(application, search.idValue());
            searchHistories.postValue(ModelManager.getRecents(application, amount));
        }, error -> Log.w(TAG, "deleteSearchHistory: " + error));
    }
}
