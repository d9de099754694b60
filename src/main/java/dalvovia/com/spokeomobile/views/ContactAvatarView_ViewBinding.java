/*
 * Sets the image and initials fields of a ContactAvatarView from its inflated layout, and fails at
 * bind time if either id is missing or has another type. unbind nulls both fields and may be
 * called once; a second call throws IllegalStateException.
 */
package dalvovia.com.spokeomobile.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class ContactAvatarView_ViewBinding implements Unbinder {
    private ContactAvatarView target;

    public ContactAvatarView_ViewBinding(ContactAvatarView target, View source) {
        this.target = target;
        target.imageView = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'imageView'", ImageView.class);
        target.initialsView = Utils.findRequiredViewAsType(source, R.id.avatar_initials, "field 'initialsView'", TextView.class);
    }

    @Override
    public void unbind() {
        ContactAvatarView contactAvatarView = target;
        if (contactAvatarView == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
        contactAvatarView.imageView = null;
        contactAvatarView.initialsView = null;
    }
}
