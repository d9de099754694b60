/*
 * Shows a long-duration "No Internet Connection" snackbar on the given view, with a REFRESH action
 * that runs the caller's click listener. It is restyled in the app's dark blue color, with the
 * OpenSans Semibold font loaded from assets on each call.
 */
package dalvovia.com.spokeomobile.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;

public class SnackbarUtils {

    public static void showNoInternetSnackbar(final View view,
                                              final Context context,
                                              final View.OnClickListener onClickListener) {

        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");

        final Snackbar snackbar = Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG);
        snackbar.setAction("REFRESH", onClickListener);
        final View snackView = snackbar.getView();
        snackView.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_blue));

        // snackbar_text and snackbar_action are the ids of the Material snackbar's own message and
        // action views. The message is set to 14sp white, the action to 12sp, with the action's
        // color set through the Snackbar.
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setTypeface(font);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        TextView actionView = snackView.findViewById(R.id.snackbar_action);
        actionView.setTypeface(font);
        snackbar.setActionTextColor(Color.WHITE);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        snackbar.show();

    }
}
