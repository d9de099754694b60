package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.c.c_2;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Binds the avatar, name, details and arrow views of a call row by id. unbind() clears them.
 */
public class CallLogAdapter$ContactList_ViewBinding implements Unbinder {
    private CallLogAdapter.ContactList target;

    public CallLogAdapter$ContactList_ViewBinding(CallLogAdapter.ContactList target, View source) {
        this.target = target;

        target.avatarView = c_2.b(source, R.id.recent_contact_avatar, "field 'avatarView'", ContactAvatarView.class);
        target.nameView = c_2.b(source, R.id.recent_contact_name, "field 'nameView'", TextView.class);
        target.detailsView = c_2.b(source, R.id.recent_contact_details, "field 'detailsView'", TextView.class);
        target.contactArrow = c_2.b(source, R.id.recent_contact_arrow, "field 'contactArrow'", ImageView.class);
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
