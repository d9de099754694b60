/*
 * Shows two kinds of AlertDialog: a plain titled message with an Ok button, and a permission
 * disclaimer built from an inflated layout. In the disclaimer, Ok stays disabled until the user
 * ticks a checkbox. The caller's listener receives only the Ok click of the permission dialog;
 * Cancel and the message dialog's Ok just close the dialog.
 */
package dalvovia.com.spokeomobile.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.views.OpenSansTextView;

public class DialogUtils {

    public static void showMessageDialog(String title, String msg, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        // The empty listener still produces an Ok button, and AlertDialog dismisses itself on any
        // button click.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    public static void showPermissionDialog(Context context, boolean requestCallLogsPermission,
                                            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Ok", listener);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The context must be a ContactsActivity, otherwise this cast throws ClassCastException.
        LayoutInflater inflater = ((ContactsActivity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.permission_dialog_view, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        OpenSansTextView messageView = dialogView.findViewById(R.id.permission_message);
        if (messageView != null) {
            // Picks the disclaimer text: the call log text when true, the contacts text otherwise.
            if (requestCallLogsPermission) {
                messageView.setText(context.getString(R.string.grant_call_log_disclaimer));
            } else {
                messageView.setText(context.getString(R.string.contacts_disclaimer));
            }
        }

        CheckBox checkBox = dialogView.findViewById(R.id.permission_check_box);
        if (checkBox != null) {
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            checkBox.setTypeface(face);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking enables Ok and unticking disables it again; the listener only runs
                    // after show(), so the button exists by then.
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isChecked);
                }
            });
        }
        dialog.show();
        // getButton returns a button only once the dialog has been shown, so the initial disable
        // must come after show(). If the layout has no checkbox, Ok stays disabled and only Cancel
        // closes the dialog.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
    }

}
