/*
 * Looks up the call log list and the empty view in the inflated layout and assigns them to the
 * activity's package-visible fields. unbind clears them again so the activity no longer holds the
 * views.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class AddTelemarketersActivity_ViewBinding implements Unbinder {
    private AddTelemarketersActivity target;

    public AddTelemarketersActivity_ViewBinding(AddTelemarketersActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type, and
        // the quoted field text goes into that message.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.call_log_list, "field 'recyclerView'", RecyclerView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        AddTelemarketersActivity target = this.target;
        if (target == null) {
            // target is nulled on the first unbind, so a second call fails here instead of doing
            // nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.recyclerView = null;
        target.emptyView = null;
    }
}
