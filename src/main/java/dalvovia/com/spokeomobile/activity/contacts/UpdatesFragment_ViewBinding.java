/*
 * ButterKnife binding for UpdatesFragment. The constructor finds the recycler view and the free,
 * paid and empty views by id and assigns them to the fragment. It then attaches debouncing click
 * listeners that call activate() and search(). unbind() undoes this by clearing the fields and
 * removing the listeners.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class UpdatesFragment_ViewBinding implements Unbinder {
    private UpdatesFragment target;
    private View activateButton;
    private View searchButton;

    public UpdatesFragment_ViewBinding(final UpdatesFragment target, View source) {
        this.target = target;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.updates_items, "field 'recyclerView'", RecyclerView.class);
        target.freeView = Utils.findRequiredView(source, R.id.updates_free, "field 'freeView'");
        target.paidView = Utils.findRequiredView(source, R.id.updates_paid, "field 'paidView'");
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.updates_empty, "field 'emptyView'", SwipeRefreshLayout.class);
        // One local is reused for both buttons, and each button is kept in its own field so
        // unbind() can clear its listener.
        View view;
        // findRequiredView throws when the bound layout lacks the id, so every id looked up here
        // must be present.
        view = Utils.findRequiredView(source, R.id.updates_activate, "method 'activate'");
        activateButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.activate();
            }
        });
        view = Utils.findRequiredView(source, R.id.updates_search, "method 'search'");
        searchButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.search();
            }
        });
    }

    @Override
    public void unbind() {
        final UpdatesFragment target = this.target;

        // target is set to null before the fields are cleared, so a second unbind() throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.freeView = null;
        target.paidView = null;
        target.emptyView = null;

        // Removing the listeners drops their references to the fragment.
        activateButton.setOnClickListener(null);
        activateButton = null;
        searchButton.setOnClickListener(null);
        searchButton = null;
    }
}
