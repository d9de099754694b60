package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.c.b_2;
import butterknife.c.c_2;

import dalvovia.com.spokeomobile.R;

/**
 * Binds four views and routes the activate and search buttons to activate() and search().
 */
public class UpdatesFragment_ViewBinding implements Unbinder {
    private UpdatesFragment target;
    /**
     * The two buttons are held only so unbinding can clear their click listeners.
     */
    private View activateButton;
    private View searchButton;

    public UpdatesFragment_ViewBinding(final UpdatesFragment target, View source) {
        this.target = target;
        target.recyclerView = c_2.b(source, R.id.updates_items, "field 'recyclerView'", RecyclerView.class);
        target.freeView = c_2.a(source, R.id.updates_free, "field 'freeView'");
        target.paidView = c_2.a(source, R.id.updates_paid, "field 'paidView'");
        target.emptyView = c_2.b(source, R.id.updates_empty, "field 'emptyView'", SwipeRefreshLayout.class);
        View view;
        view = c_2.a(source, R.id.updates_activate, "method 'activate'");
        activateButton = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View p0) {
                target.activate();
            }
        });
        view = c_2.a(source, R.id.updates_search, "method 'search'");
        searchButton = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View p0) {
                target.search();
            }
        });
    }

    @Override
    public void a() {
        final UpdatesFragment target = this.target;

        // The target is nulled on the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.freeView = null;
        target.paidView = null;
        target.emptyView = null;

        activateButton.setOnClickListener(null);
        activateButton = null;
        searchButton.setOnClickListener(null);
        searchButton = null;
    }
}
