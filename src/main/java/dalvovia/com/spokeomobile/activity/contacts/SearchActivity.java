/*
 * Search screen with an autocomplete query field, a list of recent searches and example text, all
 * driven by SearchViewModel. onCreate binds views, shares the suggestion adapter with the view
 * model and starts observing its LiveData. Typing, enter or done, voice results, and taps on
 * suggestions or recent rows go to the view model, which answers through the suggestions,
 * selected-suggestion, speech-availability and has-results streams. Picking a suggestion opens its
 * result and closes the screen a second later; each resume reloads the search history.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.data.model.RecentSearch;
import dalvovia.com.spokeomobile.viewmodel.SearchViewModel;

public class SearchActivity extends BaseActivity implements View.OnKeyListener,
        AdapterView.OnItemClickListener, RecentSearchAdapter.RecentSearchListener {
    /**
     * Filled by ButterKnife.bind(this) in onCreate; all four are used without null checks except
     * queryView in onQueryTouch.
     */
    AutoCompleteTextView queryView;
    View examplesView;
    RecyclerView recentList;
    TextView editHistoryButton;

    private SearchViewModel viewModel;
    private RecentSearchAdapter recentSearchAdapter;

    /**
     * Set from the view model's speech availability; decides whether an empty field shows the mic
     * icon.
     */
    private boolean voiceEnabled;

    void editClick() {
        onHistoryClick();
    }

    /**
     * Only IME_ACTION_DONE starts a search; every action returns false, reported as not handled.
     */
    boolean onEditorAction(int action) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            performSearch();
        }
        return false;
    }

    /**
     * Picks the right-hand icon from the text and voiceEnabled: close when there is text, mic when
     * the field is empty and voice is on, none otherwise. onQueryTouch relies on this, so an empty
     * field without voice has no right icon to tap. Examples and the history button show only
     * while the field is empty.
     */
    void queryChanged(CharSequence charSequence) {
        boolean hasText = charSequence.length() > 0;

        if (voiceEnabled) {
            queryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_back, 0, hasText
                    ? R.drawable.search_close : R.drawable.search_mic, 0);
        } else {
            queryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_back, 0, hasText
                    ? R.drawable.search_close : 0, 0);
        }
        examplesView.setVisibility(hasText ? View.GONE : View.VISIBLE);
        editHistoryButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    boolean onQueryTouch(MotionEvent event) {
        if (queryView == null) {
            return false;
        }

        // Right drawable clears the text or starts voice search, left drawable closes the screen
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Compound drawables come back as left, top, right, bottom, so index 2 is the right
            // icon and 0 the left one.
            Drawable rightDrawable = queryView.getCompoundDrawables()[2];
            Drawable leftDrawable = queryView.getCompoundDrawables()[0];
            if (rightDrawable != null) {
                // A touch counts on the right icon when it lands within the icon's width of the
                // inner right edge; with right 1000, right padding 20 and an icon 60 wide, any raw
                // x from 920 up hits it.
                if (event.getRawX() >= queryView.getRight() - queryView.getPaddingRight()
                        - rightDrawable.getBounds().width()) {
                    if (queryView.getText().toString().isEmpty()) {
                        startVoiceSearch();
                    } else {
                        queryView.setText("");
                    }
                    return true;
                }
            }

            // The left icon's area runs from the start to its width plus the left padding, so 60 +
            // 20 gives x up to 80.
            if (leftDrawable != null && event.getRawX() <= leftDrawable.getBounds().width() + queryView.getPaddingLeft()) {
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getScreenName() {
        return "SearchDialog";
    }

    private void startVoiceSearch() {
        try {
            // Any exception, such as no app able to handle the speech intent, is logged and the
            // analytics event is then skipped.
            startActivityForResult(viewModel.buildSpeechIntent(), 0);
            getAnalytics().trackEvent("voice_search_started");
        } catch (Exception e) {
            Log.w("SearchDialog", e);
        }
    }

    private void performSearch() {
        String text = queryView.getText().toString();
        viewModel.searchManually(text);
    }

    @Override
    public void onHistoryClick() {
        Intent intent = new Intent(this, SearchHistoryActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        viewModel.onSuggestionClicked(position, queryView.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is read as speech, whatever the request code; the first recognized phrase
        // fills the field and is searched as a voice query. Other results only reach the
        // superclass.
        if (resultCode == RESULT_OK) {
            List<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                queryView.setText(matches.get(0));
                viewModel.searchByVoice(matches.get(0));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        Toolbar toolbar = findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);

        // The same adapter instance goes to the view model and to queryView, so both work on the
        // suggestions shown in the dropdown.
        SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(this, R.layout.dalvovia_suggestion_item);
        viewModel.setAdapter(adapter);
        recentList.setHasFixedSize(true);
        recentList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));

        queryView.setAdapter(adapter);
        queryView.setOnItemClickListener(this);
        queryView.setOnKeyListener(this);
        queryView.requestFocus();

        // The keyboard is requested after 500 ms and skipped if the screen is already finishing by
        // then.
        new Handler().postDelayed(() -> {
            if (!isFinishing()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(queryView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);

        observeViewModel();
    }

    private void observeViewModel() {
        viewModel.getSuggestions().observe(this, this::showRecentSearches);
        // A null event or an already-handled one opens nothing; once a non-null event arrives, the
        // screen finishes one second later whether or not a result opened.
        viewModel.getSelectedSuggestion().observe(this, event -> {
            if (event == null) {
                return;
            }

            RecentSearch search = event.getContentIfNotHandled();
            if (search != null) {
                openResult(search);
            }

            new Handler().postDelayed(() -> {
                try {
                    finish();
                } catch (Exception e) {
                    Log.w("SearchDialog", e);
                }
            }, 1000);
        });
        // Icons are recomputed for the current text because voice availability changes which right
        // icon applies.
        viewModel.getSpeechAvailable().observe(this, b -> {
            voiceEnabled = b;
            queryChanged(queryView.getText());
        });

        // The recent list shows only when there are suggestions and no results; the history button
        // only when there are no suggestions and examples are visible; the divider only when the
        // list and examples are both visible.
        viewModel.getHasResults().observe(this, hasResults -> {
            recentList.setVisibility(viewModel.hasSuggestions() && !hasResults ? View.VISIBLE
                    : View.GONE);
            editHistoryButton.setVisibility(!viewModel.hasSuggestions() && examplesView.getVisibility() == View.VISIBLE
                    ? View.VISIBLE : View.GONE);
            if (recentSearchAdapter != null) {
                recentSearchAdapter.setShowDivider(recentList.getVisibility() == View.VISIBLE && examplesView.getVisibility() == View.VISIBLE);
                recentSearchAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showRecentSearches(List<RecentSearch> suggestions) {
        // A null or empty list hides the recent list and shows the history button. The adapter is
        // created on the first non-empty list and afterwards has its items swapped, so until then
        // the has-results observer skips it.
        if (suggestions != null && suggestions.size() > 0) {
            recentList.setVisibility(View.VISIBLE);
            editHistoryButton.setVisibility(View.GONE);

            if (recentSearchAdapter == null) {
                recentSearchAdapter = new RecentSearchAdapter(suggestions, this);
                recentList.setAdapter(recentSearchAdapter);
            } else {
                recentSearchAdapter.setItems(suggestions);
                recentSearchAdapter.notifyDataSetChanged();
            }
        } else {
            editHistoryButton.setVisibility(View.VISIBLE);
            recentList.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Enter on key down searches and consumes the event; key-up and all other keys pass
        // through.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
            performSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // History reloads on every resume, including the first one after onCreate.
        viewModel.reloadSearchHistory();
    }

    @Override
    public void onRecentItemSelected(int position) {
        // position is already a list index; RecentSearchAdapter subtracted the header row.
        viewModel.onRecentSearchClicked(position);
    }
}
