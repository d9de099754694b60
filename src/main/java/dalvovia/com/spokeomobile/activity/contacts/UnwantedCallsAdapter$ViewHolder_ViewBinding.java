/*
 * ButterKnife binding for an UnwantedCallsAdapter row holder. The constructor finds four required
 * views in the row, assigns them to the holder, and connects the add-phone text to launchAddList
 * through a debouncing click listener. unbind() clears those fields and the listener.
 * findRequiredView throws when an id is missing from the row layout.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class UnwantedCallsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private UnwantedCallsAdapter.ViewHolder target;
    private View addPhoneView;

    public UnwantedCallsAdapter$ViewHolder_ViewBinding(final UnwantedCallsAdapter.ViewHolder target, View source) {
        this.target = target;
        // One view is both a field and a click target, so it is kept in addPhoneView for unbind().
        View view = Utils.findRequiredView(source, R.id.add_phone_text_view, "field 'addPhoneText' and method 'launchAddList'");
        target.addPhoneText = Utils.castView(view, R.id.add_phone_text_view, "field 'addPhoneText'", TextView.class);
        addPhoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.launchAddList();
            }
        });
        target.blockIcon = Utils.findRequiredViewAsType(source, R.id.block_icon, "field 'blockIcon'", ImageView.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.phone_text, "field 'nameView'", TextView.class);
        target.unblockButton = Utils.findRequiredViewAsType(source, R.id.unblockButton, "field 'unblockButton'", ImageView.class);
    }

    @Override
    public void unbind() {
        final UnwantedCallsAdapter.ViewHolder target = this.target;

        // target is set to null before the fields are cleared, so a second unbind() throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.addPhoneText = null;
        target.blockIcon = null;
        target.nameView = null;
        target.unblockButton = null;

        // The listener is removed because it holds a reference to the holder.
        addPhoneView.setOnClickListener(null);
        addPhoneView = null;
    }
}
