package dalvovia.com.spokeomobile.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;

import dalvovia.com.spokeomobile.activity.contacts.ContactsTabListFragment;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.viewmodel.SettingsViewModel;

/**
 * The Settings tab of the main screen. Rows come from SettingsViewModel; taps navigate through
 * it, toggles are written through it, and the logout row signs the user out.
 */
public class SettingsActivity extends ContactsTabListFragment implements SettingsAdapter.OnToggleListener {
    private SettingsViewModel viewModel;
    private SettingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel.class);
        getLifecycle().addObserver(viewModel);

        viewModel.getSettingItems().observe(this, items -> {
            adapter = new SettingsAdapter(items, this);
            setListAdapter(adapter);
        });
        // The unwanted-calls row was changed in place, so only the shown rows are refreshed.
        viewModel.getCountEvent().observe(this, event -> {
            Boolean changed = event.getContentIfNotHandled();
            if (changed != null && changed && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
        viewModel.getNavigationEvent().observe(this, event -> {
            Intent intent = event.getContentIfNotHandled();
            if (intent != null) {
                startActivity(intent);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SettingsItem item = (SettingsItem) l.getItemAtPosition(position);
        if (item.getType() == SettingsItem.ItemType.logout) {
            AppUtils.logOutAndShowSignin(requireContext());
        } else {
            viewModel.onSettingClicked(item);
        }
    }

    @Override
    public void onToggle(SettingsItem item, boolean isChecked) {
        viewModel.onSettingToggled(item, isChecked);
    }
}
