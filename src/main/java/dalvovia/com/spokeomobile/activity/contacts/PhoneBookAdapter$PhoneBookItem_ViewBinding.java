package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Binds the letter, avatar, name and matches views of a phone book row by id. unbind() clears
 * them.
 */
public class PhoneBookAdapter$PhoneBookItem_ViewBinding implements Unbinder {
    private PhoneBookAdapter.PhoneBookItem target;

    public PhoneBookAdapter$PhoneBookItem_ViewBinding(PhoneBookAdapter.PhoneBookItem target, View source) {
        this.target = target;

        target.letterView = Utils.findRequiredViewAsType(source, R.id.contacts_item_letter, "field 'letterView'", TextView.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.contacts_item_avatar, "field 'avatarView'", ContactAvatarView.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.contacts_item_name, "field 'nameView'", TextView.class);
        target.matchesView = Utils.findRequiredViewAsType(source, R.id.contacts_item_matches, "field 'matchesView'", TextView.class);
    }

    @Override
    public void unbind() {
        PhoneBookAdapter.PhoneBookItem target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes a second unbind() throw IllegalStateException at the
        // check above.
        this.target = null;

        target.letterView = null;
        target.avatarView = null;
        target.nameView = null;
        target.matchesView = null;
    }
}
