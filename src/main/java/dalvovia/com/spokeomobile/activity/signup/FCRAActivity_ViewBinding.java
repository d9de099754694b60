/*
 * Connects FCRAActivity's view fields to the views in its layout and forwards text changes in the
 * free-text field to otherInputChanged. The constructor looks up each view by id through
 * ButterKnife's Utils, which fails if a required view is missing or has the wrong type. unbind
 * undoes all of this: it detaches the watcher and nulls the fields.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import dalvovia.com.spokeomobile.R;

public class FCRAActivity_ViewBinding implements Unbinder {
    private FCRAActivity target;
    /**
     * The text field and its watcher are kept so that unbind can remove the same watcher instance
     * it added.
     */
    private View otherInputView;
    private TextWatcher otherInputTextWatcher;

    public FCRAActivity_ViewBinding(final FCRAActivity target, View source) {
        this.target = target;

        View view;
        target.toolBarLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolBarLayout'", AppBarLayout.class);
        target.errorView = Utils.findRequiredViewAsType(source, R.id.fcra_error, "field 'errorView'", TextView.class);
        target.titleText = Utils.findRequiredViewAsType(source, R.id.fcra_title, "field 'titleText'", TextView.class);
        target.helpText = Utils.findRequiredViewAsType(source, R.id.fcra_help, "field 'helpText'", TextView.class);
        target.submitButton = Utils.findRequiredViewAsType(source, R.id.fcra_button, "field 'submitButton'", Button.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fcra_list_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.mainScrollView = Utils.findRequiredViewAsType(source, R.id.fcra_main_container, "field 'mainScrollView'", ScrollView.class);
        // The view is fetched as a plain View first, so one reference serves both the typed field
        // and the listener registration.
        view = Utils.findRequiredView(source, R.id.fcra_other_input, "field 'otherInput' and method 'otherInputChanged'");
        target.otherInput = Utils.castView(view, R.id.fcra_other_input, "field 'otherInput'", EditText.class);
        otherInputView = view;
        otherInputTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.otherInputChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ((TextView) view).addTextChangedListener(otherInputTextWatcher);
    }

    @Override
    public void unbind() {
        FCRAActivity target = this.target;
        // A second call to unbind throws, because the first call already nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's fields means the activity no longer holds the views once they are
        // unbound.
        target.toolBarLayout = null;
        target.errorView = null;
        target.titleText = null;
        target.helpText = null;
        target.submitButton = null;
        target.recyclerView = null;
        target.mainScrollView = null;
        target.otherInput = null;

        ((TextView) otherInputView).removeTextChangedListener(otherInputTextWatcher);
        otherInputTextWatcher = null;
        otherInputView = null;
    }
}
