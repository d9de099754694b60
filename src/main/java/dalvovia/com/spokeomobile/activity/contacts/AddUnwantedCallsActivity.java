package dalvovia.com.spokeomobile.activity.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.AddUnwantedCallsViewModel;

/**
 * Shows the call log entries that can be blocked as unwanted calls, with an empty view when there
 * are none. A tap on a row blocks it (CallLogAdapter picks the blocked-contacts filter for this
 * screen).
 */
public class AddUnwantedCallsActivity extends BaseActivity {
    private AddUnwantedCallsViewModel viewModel;
    private CallLogAdapter adapter;
    RecyclerView recyclerView;
    RelativeLayout emptyView;

    private void observeCallLogs() {
        getLifecycle().addObserver(viewModel);
        viewModel.getCallLogs().observe(this, list -> {
            // Only an empty list shows the empty view; it still reaches the adapter code, which
            // drops the old rows.
            if (list != null && list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // The adapter is created on the first result; later results update its items.
            if (adapter == null) {
                adapter = new CallLogAdapter(null, AddUnwantedCallsActivity.this, list, viewModel.getTimeFormat(), viewModel.getDateFormat());
                recyclerView.setAdapter(adapter);
            } else {
                adapter.updateItems(list, AddUnwantedCallsActivity.this);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_telemarketers);
        ButterKnife.bind(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        viewModel = ViewModelProviders.of(this).get(AddUnwantedCallsViewModel.class);
        // Runs last so the views are bound and the view model exists before the observer fires.
        observeCallLogs();
    }

    @Override
    protected String getScreenName() {
        return "AddUnwantedCalls";
    }
}
