/*
 * Shows the placeholder for the recent-calls list. When the app may read the call log it shows an
 * empty-list message, and otherwise it shows a prompt asking for that permission. The constructor
 * inflates the layout and colours the end of the prompt text, starting at the allow phrase.
 * updateState checks the permission afresh on each call, so callers run it again after the
 * permission answer. A tap on the prompt goes to the Refreshable set through
 * setGrantClickListener, and does nothing while none is set.
 */
package dalvovia.com.spokeomobile.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.RecentContactsFragment;
import dalvovia.com.spokeomobile.activity.contacts.Refreshable;

public class CallLogSpinnerView extends RelativeLayout implements View.OnClickListener {
    private View grantView;
    private TextView progressMessage;
    private Context context;
    private Refreshable refreshable;

    public CallLogSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(R.layout.loading_spinner_layout, this, true);
            progressMessage = view.findViewById(R.id.progress_message);
            grantView = view.findViewById(R.id.recent_call_grant);
            TextView grantMessage = view.findViewById(R.id.grant_message);

            SpannableString ss = new SpannableString(grantMessage.getText());
            // The colour span runs from the first occurrence of the allow string to the end of the
            // message. For example, if the phrase starts at index 20 of a 40-character text,
            // characters 20 to 39 turn blue.
            int firstIndex = grantMessage.getText().toString().indexOf(getResources().getString(R.string.recent_contact_allow));
            // The whole message, not only the coloured part, receives the click.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_blue)), firstIndex, grantMessage.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            grantMessage.setOnClickListener(this);
            grantMessage.setText(ss);
        }
        // Kept for the permission check in updateState, which runs only after construction.
        this.context = context;
    }

    public void updateState() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            progressMessage.setText(R.string.recent_contact_empty_text);
            progressMessage.setVisibility(VISIBLE);
            grantView.setVisibility(GONE);
        } else {
            grantView.setVisibility(VISIBLE);
            progressMessage.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (refreshable != null) {
            refreshable.refresh();
        }
    }

    /**
     * The parameter is typed as the fragment but stored only as a Refreshable, so refresh is the
     * only call ever made on it.
     */
    public void setGrantClickListener(RecentContactsFragment listener) {
        refreshable = listener;
    }
}
