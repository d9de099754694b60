/*
 * Shows the telemarketer contacts from TelemarketerListViewModel's LiveData. A non-empty list gets
 * a fresh TelemarketerAdapter. A null or empty list shows the empty view, with its texts filled
 * from resources. Row taps go back to the view model through onTelemarketerClick. The adapter's
 * extra row and launchAddList both open AddTelemarketersActivity.
 */
package dalvovia.com.spokeomobile.activity.settings;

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
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.viewmodel.TelemarketerListViewModel;

public class TelemarketerListActivity extends BaseActivity implements TelemarketerAdapter.TelemarketerClickListener {
    /**
     * The package-visible view fields are filled by the generated binding during ButterKnife.bind.
     */
    RecyclerView recyclerView;
    RelativeLayout emptyView;
    TextView textOne;
    TextView textTwo;
    Button addButton;
    private TelemarketerListViewModel viewModel;

    @Override protected String getScreenName() {
        return "TelemarketerList";
    }

    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // The empty-state texts are set in code each time this runs.
        textOne.setText(getResources().getString(R.string.telemarketer_list_empty_title));
        textTwo.setText(getResources().getString(R.string.telemarketer_list_empty_info));
        addButton.setText(getResources().getString(R.string.add_telemarketer_text));
    }

    private void observeViewModel() {
        viewModel.getTelemarketers().observe(this, list -> {
            // Each update builds a new layout manager and adapter instead of updating the old
            // ones, which resets the list to the top.
            if (list != null && list.size() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                // The adapter gets the observed list itself, so its remove button edits that same
                // list.
                recyclerView.setAdapter(new TelemarketerAdapter(list, TelemarketerListActivity.this));
            } else {
                // A later empty or null list hides the RecyclerView again.
                showEmptyState();
            }
        });
    }

    @Override
    public void onTelemarketerClick(Contact contact) {
        // The view model handles the tap; this activity does no navigation itself.
        viewModel.onTelemarketerClicked(contact);
    }

    void launchAddList() {
        startActivity(new Intent(this, AddTelemarketersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_call_list);
        ButterKnife.bind(this);
        viewModel = ViewModelProviders.of(this).get(TelemarketerListViewModel.class);
        getLifecycle().addObserver(viewModel);
        // Observing starts only after the views are bound and viewModel is set.
        observeViewModel();
    }
}
