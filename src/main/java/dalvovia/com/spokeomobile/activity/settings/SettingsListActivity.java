/*
 * Base screen for the settings lists. Subclasses supply rows through getSettingsItems plus a
 * screen name, and this class shows them in a ListView, forwarding row clicks and toggles to
 * SettingsListViewModel. The adapter is rebuilt on every onResume, so coming back from another
 * screen shows fresh rows. The view model answers with events: a navigation event starts the given
 * Intent, and an upgrade event opens the upgrade page through UrlUtils with the shared
 * SettingsManager, then finishes this screen.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.UrlUtils;
import dalvovia.com.spokeomobile.viewmodel.SettingsListViewModel;

public abstract class SettingsListActivity extends BaseActivity implements SettingsAdapter.OnToggleListener {
    private ListView listView;
    private SettingsListViewModel viewModel;

    /**
     * Replaced on each onResume, and onListItemClick reads rows from whichever instance is
     * current.
     */
    SettingsAdapter adapter;
    protected SettingsManager settings;

    private void observeViewModel() {
        viewModel.getNavigationEvent().observe(this, event -> {
            final Intent nextScreen = event.getContentIfNotHandled();
            if (nextScreen != null) {
                startActivity(nextScreen);
            }
        });
        viewModel.getUpgradeEvent().observe(this, event -> {
            final Boolean upgrade = event.getContentIfNotHandled();

            if (upgrade == null || !upgrade) {
                return;
            }
            UrlUtils.openUpgradePage(SettingsListActivity.this, settings);
            finish();
        });
    }

    @Override
    public void onToggle(SettingsItem item, boolean value) {
        viewModel.onSettingToggled(item, value);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        settings = new SettingsManager(this);
        listView = findViewById(R.id.listView);
        viewModel = ViewModelProviders.of(this).get(SettingsListViewModel.class);
        // addObserver lets the view model receive this activity's lifecycle callbacks.
        getLifecycle().addObserver(viewModel);
        // Observers are attached last because the upgrade handler uses settings and viewModel.
        observeViewModel();
    }

    /**
     * Called by the generated binding's item click listener. position indexes the current
     * adapter's items.
     */
    void onListItemClick(int position) {
        viewModel.onSettingClicked((SettingsItem) adapter.getItem(position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses return items from view models they create in onCreate, which always runs
        // before onResume.
        adapter = new SettingsAdapter(getSettingsItems(), this);
        listView.setAdapter(adapter);
    }

    protected abstract List<SettingsItem> getSettingsItems();
}
