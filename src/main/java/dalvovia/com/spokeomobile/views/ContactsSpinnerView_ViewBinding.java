package dalvovia.com.spokeomobile.views;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.c.b_2;
import butterknife.c.c_2;

import com.triggertrap.seekarc.SeekArc;

import dalvovia.com.spokeomobile.R;

/**
 * Fills ContactsSpinnerView's view fields from source and wires the import click and the arc touch
 * handling.
 */
public class ContactsSpinnerView_ViewBinding implements Unbinder {
  private ContactsSpinnerView target;

  private View importView;
  private View seekArcView;

  @SuppressLint("ClickableViewAccessibility")
  public ContactsSpinnerView_ViewBinding(final ContactsSpinnerView target, View source) {
    this.target = target;

    View view;
    target.imageView = c_2.b(source, R.id.contacts_image, "field 'imageView'", ImageView.class);
    target.textView = c_2.b(source, R.id.contacts_text, "field 'textView'", TextView.class);
    target.infoView = c_2.b(source, R.id.contacts_info, "field 'infoView'", TextView.class);
    view = c_2.a(source, R.id.contacts_import, "field 'importButton' and method 'importNow'");
    target.importButton = c_2.a(view, R.id.contacts_import, "field 'importButton'", Button.class);
    importView = view;
    // A click on the import button calls target.importNow().
    view.setOnClickListener(new b_2() {
      @Override public void a(View p0) {
        target.importNow();
      }
    });
    target.syncingView = c_2.b(source, R.id.contacts_syncing, "field 'syncingView'", TextView.class);
    target.progressView = c_2.b(source, R.id.contacts_progress, "field 'progressView'", TextView.class);
    view = c_2.a(source, R.id.contacts_seek_arc, "field 'seekArc' and method 'preventTouch'");
    target.seekArc = c_2.a(view, R.id.contacts_seek_arc, "field 'seekArc'", SeekArc.class);
    seekArcView = view;
    // The result of preventTouch is returned, so the touch is consumed and the arc cannot be
    // dragged.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent p1) {
        return target.preventTouch();
      }
    });
  }

  /**
   * Clears everything once. A second call throws IllegalStateException. After this the target's
   * view fields are null, and the removed listeners no longer reference the target.
   */
  @Override
  public void a() {
    ContactsSpinnerView target = this.target;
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
