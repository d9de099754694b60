/*
 * Fills the hint, help, input and error fields of a ConnectInputLayout and links the input's text
 * changes to its textChanged method. The input view and its watcher are kept in fields so unbind
 * can remove the same watcher instance it added. unbind may run only once.
 */
package dalvovia.com.spokeomobile.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class ConnectInputLayout_ViewBinding implements Unbinder {
    private ConnectInputLayout target;
    private View inputView;
    private TextWatcher textWatcher;

    public ConnectInputLayout_ViewBinding(ConnectInputLayout target, View source) {
        this.target = target;
        target.hint = Utils.findRequiredViewAsType(source, R.id.connect_hint, "field 'hint'", TextView.class);
        target.help = Utils.findRequiredViewAsType(source, R.id.connect_help, "field 'help'", TextView.class);
        // The input is looked up once and then cast, because the same view serves both the field
        // and the text listener. The description names both uses, so a missing id reports each of
        // them.
        View view = Utils.findRequiredView(source, R.id.connect_input, "field 'input' and method 'textChanged'");
        target.input = Utils.castView(view, R.id.connect_input, "field 'input'", EditText.class);
        inputView = view;
        // Only onTextChanged forwards anything, and it passes the full current text. The layout
        // therefore sees every edit, including text set through setInput.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.textChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(textWatcher);
        target.error = Utils.findRequiredViewAsType(source, R.id.connect_error, "field 'error'", TextView.class);
    }

    @Override
    public void unbind() {
        ConnectInputLayout connectInputLayout = target;
        // A null target means unbind already ran, and throwing here keeps the watcher from being
        // removed twice.
        if (connectInputLayout == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
        connectInputLayout.hint = null;
        connectInputLayout.help = null;
        connectInputLayout.input = null;
        connectInputLayout.error = null;
        ((TextView) inputView).removeTextChangedListener(textWatcher);
        textWatcher = null;
        inputView = null;
    }
}
