package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.c.b_2;
import butterknife.c.c_2;

import dalvovia.com.spokeomobile.R;

/**
 * Binds the holder's four views. Only the add-phone text gets a click listener, which calls
 * launchAddList.
 */
public class UnwantedCallsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private UnwantedCallsAdapter.ViewHolder target;
    private View addPhoneView;

    public UnwantedCallsAdapter$ViewHolder_ViewBinding(final UnwantedCallsAdapter.ViewHolder target, View source) {
        this.target = target;
        View view = c_2.a(source, R.id.add_phone_text_view, "field 'addPhoneText' and method 'launchAddList'");
        target.addPhoneText = c_2.a(view, R.id.add_phone_text_view, "field 'addPhoneText'", TextView.class);
        // Kept so its listener can be cleared on unbind.
        addPhoneView = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View p0) {
                target.launchAddList();
            }
        });
        target.blockIcon = c_2.b(source, R.id.block_icon, "field 'blockIcon'", ImageView.class);
        target.text1View = c_2.b(source, R.id.phone_text, "field 'text1View'", TextView.class);
        target.unblockButton = c_2.b(source, R.id.unblockButton, "field 'unblockButton'", ImageView.class);
    }

    @Override
    public void a() {
        final UnwantedCallsAdapter.ViewHolder target = this.target;

        // The target is nulled on the first call, so a second unbind throws instead of clearing
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.addPhoneText = null;
        target.blockIcon = null;
        target.text1View = null;
        target.unblockButton = null;

        addPhoneView.setOnClickListener(null);
        addPhoneView = null;
    }
}
