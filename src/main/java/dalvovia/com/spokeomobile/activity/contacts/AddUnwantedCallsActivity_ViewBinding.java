/*
 * Looks up the call log list and the empty view by id in the root view it is given and stores them
 * in the activity's fields, then sets those fields back to null on unbind.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

/**
 * Binds the call log list and the empty view of activity_add_telemarketers.
 */
public class AddUnwantedCallsActivity_ViewBinding implements Unbinder {
    private AddUnwantedCallsActivity target;

    /**
     * Needs source to hold both ids, so it can run only after the activity's content view is set.
     */
    public AddUnwantedCallsActivity_ViewBinding(AddUnwantedCallsActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.call_log_list, "field 'recyclerView'", RecyclerView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // Only the first unbind finds target set; a second call throws instead of clearing the
        // fields again.
        AddUnwantedCallsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.recyclerView = null;
        target.emptyView = null;
    }
}
