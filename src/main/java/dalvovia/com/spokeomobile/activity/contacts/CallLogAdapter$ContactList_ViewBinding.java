package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Binds the avatar, name, details and arrow views of a call row by id. unbind() clears them.
 */
public class CallLogAdapter$ContactList_ViewBinding implements Unbinder {
    private CallLogAdapter.ContactList target;

    public CallLogAdapter$ContactList_ViewBinding(CallLogAdapter.ContactList target, View source) {
        this.target = target;

        target.avatarView = Utils.findRequiredViewAsType(source, R.id.recent_contact_avatar, "field 'avatarView'", ContactAvatarView.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.recent_contact_name, "field 'nameView'", TextView.class);
        target.detailsView = Utils.findRequiredViewAsType(source, R.id.recent_contact_details, "field 'detailsView'", TextView.class);
        target.contactArrow = Utils.findRequiredViewAsType(source, R.id.recent_contact_arrow, "field 'contactArrow'", ImageView.class);
    }

    @Override
    public void unbind() {
        CallLogAdapter.ContactList target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes a repeated unbind() fail at the check above.
        this.target = null;

        target.avatarView = null;
        target.nameView = null;
        target.detailsView = null;
        target.contactArrow = null;
    }
}
