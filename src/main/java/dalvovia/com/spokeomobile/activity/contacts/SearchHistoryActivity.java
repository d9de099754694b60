/*
 * Displays the search history in a RecyclerView fed by SearchHistoryViewModel LiveData.
 * observeViewModel links four streams to the screen: the item list updates the adapter, and the
 * enabled flag and toggle events pass through onHistoryStatusChanged to retitle the menu and
 * redraw the empty state. Load errors show a Snackbar. historyEnabled mirrors the last reported
 * status and chooses both the menu's behavior and which empty-state view is visible. The view
 * model is also registered as a lifecycle observer of this activity.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.updates.UpdateKey;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.SearchHistoryViewModel;
import dalvovia.com.spokeomobile.views.TypefaceColorSpan;

/**
 * Shows the search history, with menu options to clear it and to turn recording on or off. Tapping
 * an entry that has a search opens it, and deleting an entry removes it through the view model.
 */
public class SearchHistoryActivity extends BaseActivity implements ItemSelectionListener {

  /**
   * Latest list from the view model, read by updateEmptyState; null until the first emission.
   */
  private List<UpdateKey> historyItems;

  private SearchHistoryAdapter adapter;

  private Menu optionsMenu;

  /**
   * Starts true; it changes only in updateHistoryStatus, and only once the options menu exists.
   */
  private boolean historyEnabled = true;

  private SearchHistoryViewModel viewModel;

  TextView noHistoryText;

  LinearLayout enableHistory;

  private void setupActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
  }

  private void observeViewModel() {
    viewModel.getHistoryItems().observe(this, items -> {
      historyItems = items;
      adapter.setItems(items);
      // Only an empty non-null list triggers the empty-state update; a null list just reaches the
      // adapter.
      if (items != null && items.size() == 0) {
        updateEmptyState();
      }
    });
    viewModel.getHistoryEnabled().observe(this, booleanEvent -> {
      // A null from getContentIfNotHandled skips the status update.
      Boolean enabled = booleanEvent.getContentIfNotHandled();
      if (enabled != null) {
        onHistoryStatusChanged(enabled);
      }
    });
    viewModel.getToggleEvent().observe(this, booleanEvent -> {
      Boolean enabled = booleanEvent.getContentIfNotHandled();
      if (enabled != null) {
        Snackbar.make(findViewById(android.R.id.content),
            enabled ? getString(R.string.search_history_enable_success)
                : getString(R.string.search_history_disable_success), Snackbar.LENGTH_SHORT)
            .show();
      }

      // Runs even when enabled is null: updateHistoryStatus then ignores it, but updateEmptyState
      // still runs with the current historyEnabled.
      onHistoryStatusChanged(enabled);
    });
    viewModel.getLoadError().observe(this, onError -> {
      if (onError) {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.web_view_error_text_one),
            Snackbar.LENGTH_SHORT).show();
      }
    });
  }

  private void updateEmptyState() {
    // Does nothing while items exist. With none, an enabled history shows the no-history text and
    // a disabled one shows the enable prompt instead.
    if (historyItems == null || historyItems.size() <= 0) {
      if (historyEnabled) {
        enableHistory.setVisibility(View.GONE);
        noHistoryText.setVisibility(View.VISIBLE);
      } else {
        enableHistory.setVisibility(View.VISIBLE);
        noHistoryText.setVisibility(View.GONE);
      }
    }
  }

  private void styleMenuItem(MenuItem item) {
    // The span covers every character of the title and applies the font and color resources.
    // updateHistoryStatus calls this again after each retitle, because setting the title from a
    // resource id replaces the styled text.
    SpannableString s = new SpannableString(item.getTitle());
    Typeface tfLight = ResourcesCompat.getFont(this, R.font.roboto_regular);
    int color = ContextCompat.getColor(this, R.color.new_gray_600);
    // The anonymous subclass supplies an empty onClick, so the span adds styling only.
    TypefaceColorSpan span = new TypefaceColorSpan(tfLight, color) {
      @Override
      public void onClick(View view) {
        // do nothing
      }
    };
    s.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    item.setTitle(s);
  }

  /**
   * Reached from the enable-history button; the resulting status comes back through the view model
   * observers.
   */
  void onClick() {
    viewModel.setHistoryEnabled(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_history);
    ButterKnife.bind(this);
    viewModel = ViewModelProviders.of(this).get(SearchHistoryViewModel.class);
    // Registered so the view model receives this activity's lifecycle events.
    getLifecycle().addObserver(viewModel);

    final RecyclerView itemList = findViewById(R.id.search_history_items);
    adapter = new SearchHistoryAdapter(this);
    itemList.setAdapter(adapter);
    // Declares that content changes don't alter the list's own size, letting RecyclerView skip
    // relayout of itself on item updates.
    itemList.setHasFixedSize(true);
    itemList.setLayoutManager(new LinearLayoutManager(this));
    // Must follow adapter creation, because the item observer calls adapter.setItems.
    observeViewModel();
    setupActionBar();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.search_history, menu);
    for (int i = 0; i < menu.size(); i++) {
      styleMenuItem(menu.getItem(i));
    }

    // Saved for updateHistoryStatus; status reports that arrive before this point leave
    // historyEnabled and the menu unchanged.
    optionsMenu = menu;
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.search_history_clear) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.search_history_clear_title);
      builder.setMessage(R.string.search_history_clear_message);
      // Clearing happens only when the positive button is pressed; Cancel just dismisses the
      // dialog.
      builder.setPositiveButton(R.string.search_history_clear_positive, (dialog, which) -> viewModel.clearHistory());
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
      return true;
    }

    if (item.getItemId() == R.id.search_history_status) {
      // Disabling asks for confirmation first, while enabling happens at once.
      if (historyEnabled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_history_disable_title);
        builder.setMessage(R.string.search_history_disable_message);
        builder.setPositiveButton(R.string.search_history_disable_positive,
            (dialog, which) -> viewModel.setHistoryEnabled(false));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
      } else {
        viewModel.setHistoryEnabled(true);
      }
    }

    // Both the status item and any unmatched item reach the superclass handler; only clear returns
    // early.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected String getScreenName() {
    return "SearchHistory";
  }

  private void updateHistoryStatus(Boolean enabled) {
    if (enabled != null && optionsMenu != null) {
      historyEnabled = enabled;
      MenuItem statusItem = optionsMenu.findItem(R.id.search_history_status);
      if (statusItem != null) {
        // The title names the action the next tap performs: disable while enabled, enable while
        // disabled.
        statusItem.setTitle(enabled ? R.string.search_history_status_disable
            : R.string.search_history_status_enable);
        styleMenuItem(statusItem);
      }
    }
  }

  private void onHistoryStatusChanged(Boolean enabled) {
    updateHistoryStatus(enabled);
    updateEmptyState();
  }

  @Override
  public void onItemDeselected(UpdateKey item) {
    // Deletion is delegated; the visible list changes when the view model publishes a new one.
    viewModel.deleteItem(item);
  }

  @Override
  public void onItemSelected(UpdateKey item) {
    // Entries without a search do nothing when tapped.
    if (item.getSearch() != null) {
      openResult(item.getSearch());
    }
  }
}
