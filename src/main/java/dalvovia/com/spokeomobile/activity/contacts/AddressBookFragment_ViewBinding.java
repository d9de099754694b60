package dalvovia.com.spokeomobile.activity.contacts;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ContactsSpinnerView;

/**
 * Binds the title, spinner and search views into the fragment and forwards every search text
 * change to target.onTextChanged. unbind() undoes both.
 */
public class AddressBookFragment_ViewBinding implements Unbinder {
    private AddressBookFragment target;

    private View searchContainer;
    private TextWatcher searchWatcher;

    public AddressBookFragment_ViewBinding(AddressBookFragment target, View source) {
        this.target = target;

        target.titleView = Utils.findRequiredViewAsType(source, R.id.contacts_title, "field 'titleView'", TextView.class);
        target.spinnerView = Utils.findRequiredViewAsType(source, R.id.contacts_spinner, "field 'spinnerView'", ContactsSpinnerView.class);

        View view;
        view = Utils.findRequiredView(source, R.id.contacts_search, "field 'searchView' and method 'onTextChanged'");
        target.searchView = Utils.castView(view, R.id.contacts_search, "field 'searchView'", TextView.class);
        // The view and the watcher are kept so that unbind() can remove the same watcher instance
        // it added here. Only onTextChanged is forwarded; the other two callbacks do nothing.
        searchContainer = view;
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                target.onTextChanged(text);
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        ((TextView) view).addTextChangedListener(searchWatcher);
    }

    @Override
    public void unbind() {
        AddressBookFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before its fields, so a second unbind() call fails at the check
        // above instead of running twice.
        this.target = null;

        target.titleView = null;
        target.spinnerView = null;
        target.searchView = null;

        ((TextView) searchContainer).removeTextChangedListener(searchWatcher);
        searchWatcher = null;

        searchContainer = null;
    }
}
