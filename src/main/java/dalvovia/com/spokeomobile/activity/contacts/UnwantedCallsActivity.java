/*
 * Shows the unwanted calls from UnwantedCallsViewModel in a vertical RecyclerView. When the list
 * is null or empty, it switches to an empty view whose texts are filled in from code. Each
 * non-empty emission builds a new UnwantedCallsAdapter with the screen's analytics, and the add
 * button opens AddUnwantedCallsActivity. onCreate binds views, sets up the list, then obtains the
 * view model and starts observing it.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.UnwantedCallsViewModel;

/**
 * Lists the unwanted calls, or shows an empty state with a button to add one.
 */
public class UnwantedCallsActivity extends BaseActivity {

  private UnwantedCallsViewModel viewModel;

  RecyclerView recyclerView;

  RelativeLayout emptyView;

  TextView textOne;

  TextView textTwo;

  Button addButton;

  private void showEmptyState() {
    emptyView.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
    // The empty-state texts are set in code each time the list comes back empty.
    textOne.setText(getResources().getString(R.string.blocked_empty_text_one));
    textTwo.setText(getResources().getString(R.string.blocked_empty_text_two));
    addButton.setText(getResources().getString(R.string.add_unwanted_text));
  }

  private void observeViewModel() {
    getLifecycle().addObserver(viewModel);
    viewModel.getBlockedCalls().observe(this, items -> {
      // Each non-empty emission installs a new adapter instead of updating the old one, and the
      // two branches always leave exactly one of the list and the empty view visible.
      if (items != null && items.size() > 0) {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(new UnwantedCallsAdapter(items, getAnalytics()));
      } else {
        showEmptyState();
      }
    });
  }

  void launchAddList() {
    startActivity(new Intent(getBaseContext(), AddUnwantedCallsActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blocked_call_list);
    ButterKnife.bind(this);
    recyclerView.setHasFixedSize(true);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,
        false);
    recyclerView.setLayoutManager(layoutManager);
    // Created before observeViewModel, which registers it as a lifecycle observer.
    viewModel = ViewModelProviders.of(this).get(UnwantedCallsViewModel.class);
    observeViewModel();
  }

  @Override
  protected String getScreenName() {
    return "UnwantedCalls";
  }
}
