/*
 * Wires the service's view fields to views found by id in the inflated call layout, and routes
 * clicks on the block button to the service's blockTelemarketer method. The constructor looks up
 * every view with ButterKnife's required lookups, which throw when an id is absent from the
 * layout. unbind undoes this once: it nulls the fields, detaches the listener and drops the
 * service reference.
 */
package dalvovia.com.spokeomobile.service.incomingcall;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

public class IncomingCallJobService_ViewBinding implements Unbinder {
    private IncomingCallJobService target;

    /**
     * Held only so unbind can later remove the click listener it installs.
     */
    private View blockTelemarketerButton;

    public IncomingCallJobService_ViewBinding(final IncomingCallJobService target, View source) {
        this.target = target;

        View view;
        target.topView = Utils.findRequiredView(source, R.id.top, "field 'topView'");
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ContactAvatarView.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
        target.numberView = Utils.findRequiredViewAsType(source, R.id.number, "field 'numberView'", TextView.class);
        target.locationView = Utils.findRequiredViewAsType(source, R.id.location, "field 'locationView'", TextView.class);
        target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
        target.logo = Utils.findRequiredView(source, R.id.logo, "field 'logo'");
        target.footer = Utils.findRequiredView(source, R.id.block_footer, "field 'footer'");
        view = Utils.findRequiredView(source, R.id.blockTelemarketerButton, "method 'blockTelemarketer'");
        blockTelemarketerButton = view;
        // The debouncing listener ignores a click that arrives before the previous one is handled,
        // so a quick double tap does not end the call and show the dialog twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.blockTelemarketer();
            }
        });
    }

    @Override
    public void unbind() {
        IncomingCallJobService target = this.target;
        // A null target means unbind already ran, so a second call fails here instead of touching
        // cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topView = null;
        target.avatarView = null;
        target.nameView = null;
        target.numberView = null;
        target.locationView = null;
        target.divider = null;
        target.logo = null;
        target.footer = null;

        blockTelemarketerButton.setOnClickListener(null);
        blockTelemarketerButton = null;
    }
}
