package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.CallLogAdapter;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.AddTelemarketersViewModel;

/**
 * Shows call log entries in a vertical list, with an empty view when the list has none.
 */
public class AddTelemarketersActivity extends BaseActivity {
    private AddTelemarketersViewModel viewModel;
    private CallLogAdapter adapter;
    RecyclerView recyclerView;
    RelativeLayout emptyView;

    private void observeViewModel() {
        getLifecycle().addObserver(viewModel);
        viewModel.getCallLogs().observe(this, list -> {
            // Only an empty list shows the empty view; it still reaches the adapter code, which
            // drops the old rows. A null list is not treated as empty.
            if (list != null && list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // The adapter is created on the first result; later results update its items.
            if (adapter == null) {
                adapter = new CallLogAdapter(null, AddTelemarketersActivity.this, list, viewModel.getTimeFormat(), viewModel.getDateFormat());
                recyclerView.setAdapter(adapter);
            } else {
                adapter.updateItems(list, AddTelemarketersActivity.this);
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
        viewModel = ViewModelProviders.of(this).get(AddTelemarketersViewModel.class);
        // Runs last so the views are bound and viewModel exists before the observer fires.
        observeViewModel();
    }

    @Override
    protected String getScreenName() {
        return "AddTelemarketers";
    }
}
