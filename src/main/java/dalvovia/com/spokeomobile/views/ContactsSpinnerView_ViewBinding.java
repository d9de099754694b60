/*
 * Connects ContactsSpinnerView to its inflated layout. The constructor looks up each required
 * child by id and assigns it to the matching package-private field. It also installs a debounced
 * click listener on the import button and a touch listener on the arc, both of which call the
 * view's own methods. unbind reverses this once, clearing the fields and listeners; a second call
 * throws.
 */
package dalvovia.com.spokeomobile.views;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.triggertrap.seekarc.SeekArc;

import dalvovia.com.spokeomobile.R;

public class ContactsSpinnerView_ViewBinding implements Unbinder {
  private ContactsSpinnerView target;

  private View importView;
  private View seekArcView;

  @SuppressLint("ClickableViewAccessibility")
  public ContactsSpinnerView_ViewBinding(final ContactsSpinnerView target, View source) {
    this.target = target;

    View view;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.contacts_image, "field 'imageView'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.contacts_text, "field 'textView'", TextView.class);
    target.infoView = Utils.findRequiredViewAsType(source, R.id.contacts_info, "field 'infoView'", TextView.class);
    // The description string names the field and method for the error raised when the id is
    // absent. The raw view is kept in importView so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.contacts_import, "field 'importButton' and method 'importNow'");
    target.importButton = Utils.castView(view, R.id.contacts_import, "field 'importButton'", Button.class);
    importView = view;
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself on the main
    // thread, so quick repeated taps call importNow once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.importNow();
      }
    });
    target.syncingView = Utils.findRequiredViewAsType(source, R.id.contacts_syncing, "field 'syncingView'", TextView.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.contacts_progress, "field 'progressView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.contacts_seek_arc, "field 'seekArc' and method 'preventTouch'");
    target.seekArc = Utils.castView(view, R.id.contacts_seek_arc, "field 'seekArc'", SeekArc.class);
    seekArcView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent p1) {
        return target.preventTouch();
      }
    });
  }

  @Override
  public void unbind() {
    ContactsSpinnerView target = this.target;
    // target is cleared before the fields, so a second unbind fails fast instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.textView = null;
    target.infoView = null;
    target.importButton = null;
    target.syncingView = null;
    target.progressView = null;
    target.seekArc = null;

    importView.setOnClickListener(null);
    importView = null;
    seekArcView.setOnTouchListener(null);
    seekArcView = null;
  }
}
