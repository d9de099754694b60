/*
 * Binds SubmitFeedbackActivity's radio group, reason field and submit view, and attaches a
 * debounced click listener that calls onSubmit. unbind clears these references and the listener,
 * and throws if called twice.
 */
package dalvovia.com.spokeomobile.ratings;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class SubmitFeedbackActivity_ViewBinding implements Unbinder {
  private SubmitFeedbackActivity target;

  private View feedbackSubmitView;

  public SubmitFeedbackActivity_ViewBinding(final SubmitFeedbackActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType also checks the view's class and throws on a missing id or a wrong
    // type.
    target.optionsView = Utils.findRequiredViewAsType(source, R.id.feedback_options, "field 'optionsView'", RadioGroup.class);
    target.reasonView = Utils.findRequiredViewAsType(source, R.id.feedback_reason, "field 'reasonView'", EditText.class);
    // One view serves as both the submitView field and the onSubmit click target, and the
    // description text names both uses.
    view = Utils.findRequiredView(source, R.id.feedback_submit, "field 'submitView' and method 'onSubmit'");
    target.submitView = view;
    // A second reference is kept so unbind can remove the listener after the activity's fields are
    // nulled.
    feedbackSubmitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmit();
      }
    });
  }

  @Override
  public void unbind() {
    SubmitFeedbackActivity target = this.target;
    // The target is nulled first, so a second call fails here instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.optionsView = null;
    target.reasonView = null;
    target.submitView = null;

    feedbackSubmitView.setOnClickListener(null);
    feedbackSubmitView = null;
  }
}
