/*
 * Dialog without a title that shows popuplayout filling the window; inflating without a parent
 * drops the root's layout params, so match-parent params are passed to setContentView.
 */
package dalvovia.com.spokeomobile.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalvovia.com.spokeomobile.R;

public class PopupDialog extends Dialog {
  public PopupDialog(Context context) {
    super(context, R.style.DialogNoTitle);

    View layout = LayoutInflater.from(context).inflate(R.layout.popuplayout, null);
    setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }
}
