/*
 * Hooks the settings ListView's item clicks to SettingsListActivity.onListItemClick, passing only
 * the position. unbind removes the listener and refuses to run twice.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.view.View;
import android.widget.AdapterView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class SettingsListActivity_ViewBinding implements Unbinder {
    private SettingsListActivity target;

    private View listView;

    public SettingsListActivity_ViewBinding(SettingsListActivity target, View source) {
        this.target = target;

        // The list is looked up here only to attach the click listener. The activity finds the
        // same view again with findViewById.
        listView = Utils.findRequiredView(source, R.id.listView, "method 'onListItemClick'");
        ((AdapterView<?>) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            target.onListItemClick(position);
        }});
    }

    @Override
    public void unbind() {
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;

        ((AdapterView<?>) listView).setOnItemClickListener(null);
        listView = null;
    }
}
