/*
 * Coordinates the search screen: it mirrors the five most recent searches from the history
 * repository into suggestions, tracks whether the suggestion adapter has results, and turns voice,
 * manual, suggestion and recent-search picks into one selectedSuggestion event. New searches go
 * through search(), which reloads the contact, increments the usage counter and then calls
 * trackSearch(). trackSearch() logs the search type and emits the event, and recent-search clicks
 * call it directly. setAdapter must be called before manual or suggestion searches, because both
 * read items from the adapter.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;

import dalvovia.com.spokeomobile.activity.contacts.SearchSuggestionAdapter;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.RecentSearch;
import dalvovia.com.spokeomobile.data.model.SuggestionItem;
import dalvovia.com.spokeomobile.data.model.UsageCounters;
import dalvovia.com.spokeomobile.data.search.SearchHistoryRepository;

public class SearchViewModel extends BaseViewModel implements SearchSuggestionAdapter.OnResultsPublishedListener, Observer<List<RecentSearch>> {


    private final MutableLiveData<List<RecentSearch>> suggestions = new MutableLiveData<>();
    private final MutableLiveData<Event<RecentSearch>> selectedSuggestion = new MutableLiveData<>();
    private final MutableLiveData<Boolean> speechAvailable = new MutableLiveData<>();
    /**
     * Stays false until the adapter reports its first results.
     */
    private final MutableLiveData<Boolean> hasResults = new MutableLiveData<>(false);
    private final SearchHistoryRepository searchHistory;
    private SearchSuggestionAdapter suggestionAdapter;

    public SearchViewModel(Application application){
        super(application);
        // Voice search is offered only if some activity can resolve the speech recognition intent.
        speechAvailable.setValue(buildSpeechIntent().resolveActivity(application.getPackageManager()) != null);
        searchHistory = new SearchHistoryRepository(application);

        // Uses observeForever because a view model has no lifecycle owner; onCleared removes the
        // observer.
        searchHistory.getSearchHistories().observeForever(this);
        searchHistory.fetchSearchHistory(5);
    }

    public void searchByVoice(String text){
        // Voice text becomes a suggestion item with id 4 and is tracked with the type voice.
        search(new SuggestionItem(4, text), "voice", text);
    }

    @Override
    public void onCleared(){
        super.onCleared();
        searchHistory.getSearchHistories().removeObserver(this);
    }


    public void onRecentSearchClicked(int position){
        RecentSearch search = null;
        // A null list or an out-of-range position is caught and logged, which leaves search null,
        // so nothing is tracked.
        try{
            search = suggestions.getValue().get(position);
        } catch (Exception ex){
            Log.w("SearchViewModel", ex);
        }
        if(search != null && !TextUtils.isEmpty(search.queryText())) {
            // Recent picks skip the usage counter that search() increments.
            trackSearch("recent", search);
        }
    }

    public LiveData<Boolean> getHasResults(){
        return hasResults;
    }

    public LiveData<List<RecentSearch>> getSuggestions(){
        return suggestions;
    }

    public LiveData<Event<RecentSearch>> getSelectedSuggestion(){
        return selectedSuggestion;
    }

    public Intent buildSpeechIntent(){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    public LiveData<Boolean> getSpeechAvailable(){
        return speechAvailable;
    }

    public boolean hasSuggestions(){
        return suggestions.getValue() != null && suggestions.getValue().size() > 0;
    }


    public void reloadSearchHistory(){
        searchHistory.loadCachedSearchHistory(5);
    }

    public void setAdapter(SearchSuggestionAdapter adapter){
        adapter.setResultsListener(this);
        suggestionAdapter = adapter;
    }

    @Override
    public void onChanged(List<RecentSearch> recentSearches) {
        suggestions.setValue(recentSearches);
    }


    public void onSuggestionClicked(int position, String query){
        SuggestionItem suggestionItem = suggestionAdapter.getItem(position);
        if(suggestionItem == null){
            return;
        }

        String action = "suggestion";
        // Maps the item id to an analytics label: ids 1 to 5 get specific labels, and any other id
        // keeps the label suggestion.
        switch(suggestionItem.getId()){
            case 1:
                action = "suggestion_contact";
                break;
            case 2:
                action = "suggestion_dalvovia";
                break;
            case 3:
                action = "suggestion_address";
                break;
            case 4:
                action = "suggestion_voice";
                break;
            case 5:
                action = "suggestion_call_log";
                break;
        }

        search(suggestionItem, action, query);

    }

    public void searchManually(String query){
        if(suggestionAdapter == null){
            return;
        }

        // Manual entry uses the adapter's first item as the source of the search.
        search(suggestionAdapter.getFirstItem(), "manual", query);
    }


    public void search(SuggestionItem item, String searchType, String query){
        Context context = getApplication().getApplicationContext();
        if(item == null || context == null){
            return;
        }

        Contact contact = item.getSource();
        // The contact is reloaded by its local id before the search is built.
        if(contact != null){
            contact = ModelManager.getContactByLocalId(contact.getLocalId(), context, null);
        }

        RecentSearch search = new RecentSearch(query, item.getText(), contact);
        // An empty query text stops here, before the usage counter or analytics are touched.
        if(TextUtils.isEmpty(search.queryText())){
            return;
        }

        UsageCounters.incrementSearches(context, null);

        trackSearch(searchType, search);
    }

    void trackSearch(String type, RecentSearch item){
        Bundle args = new Bundle();
        args.putString("type", type);

        getAnalytics().logEvent("search", args);

        selectedSuggestion.setValue(new Event<>(item));
    }

    @Override
    public void onSuggestionsChanged() {
        // Called by the adapter after it publishes results.
        hasResults.setValue(!suggestionAdapter.isEmpty());
    }
}
