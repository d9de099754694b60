package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

/**
 * Binds the header's calls section and routes clicks on the search button to TopView.onClick.
 */
public class CallLogAdapter$TopView_ViewBinding implements Unbinder {
    private CallLogAdapter.TopView target;

    private View searchButton;

    public CallLogAdapter$TopView_ViewBinding(CallLogAdapter.TopView target, View source) {
        this.target = target;

        target.callsView = Utils.findRequiredView(source, R.id.recent_contact_calls, "field 'callsView'");

        View view;
        view = Utils.findRequiredView(source, R.id.recent_contact_search, "method 'onClick'");
        searchButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        CallLogAdapter.TopView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.callsView = null;

        // The click listener is removed so that the button no longer calls into the released
        // holder.
        searchButton.setOnClickListener(null);
        searchButton = null;
    }
}
