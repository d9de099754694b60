/*
 * Binds a SearchActivity's query field, examples view, recent list and edit button using Butter
 * Knife helpers. The constructor looks up each required view in the source view and stores it on
 * the activity's fields. It routes editor-action, text-change, touch and click events to the
 * activity's methods. The views that carry listeners, and the text watcher, are kept in this
 * object's fields so unbind can detach exactly those listeners. unbind clears the activity's
 * fields and listeners, and a second call throws.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  private View searchQueryView;

  /**
   * Kept so unbind can remove this same watcher instance, since removeTextChangedListener needs
   * the object that was registered.
   */
  private TextWatcher searchQueryTextWatcher;

  private View editButtonView;

  @SuppressLint("ClickableViewAccessibility")
  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    this.target = target;

    View view;
    // One lookup serves the field and all three listener methods, and Butter Knife's
    // findRequiredView throws with this description when the id is not found.
    view = Utils.findRequiredView(source, R.id.search_query, "field 'queryView', method 'onEditorAction', method 'queryChanged', and method 'onQueryTouch'");
    target.queryView = Utils.castView(view, R.id.search_query, "field 'queryView'", AutoCompleteTextView.class);
    searchQueryView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The activity's return value decides whether the editor action counts as handled.
        return target.onEditorAction(actionId);
      }
    });
    searchQueryTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only onTextChanged forwards to the activity; the before and after callbacks are left
        // empty.
        target.queryChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(searchQueryTextWatcher);
    // Whatever onQueryTouch returns is passed back, so a true result consumes the touch before the
    // field's own touch handling.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
        return target.onQueryTouch(event);
      }
    });
    target.examplesView = Utils.findRequiredView(source, R.id.search_examples, "field 'examplesView'");
    target.recentList = Utils.findRequiredViewAsType(source, R.id.recent_list, "field 'recentList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.example_edit_button, "field 'editHistoryButton' and method 'editClick'");
    target.editHistoryButton = Utils.castView(view, R.id.example_edit_button, "field 'editHistoryButton'", TextView.class);
    editButtonView = view;
    // The debouncing listener filters out rapid repeat clicks before editClick is called.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.editClick();
      }
    });
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    // target is nulled below, so a second unbind always reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.queryView = null;
    target.examplesView = null;
    target.recentList = null;
    target.editHistoryButton = null;

    ((TextView) searchQueryView).setOnEditorActionListener(null);
    ((TextView) searchQueryView).removeTextChangedListener(searchQueryTextWatcher);
    searchQueryTextWatcher = null;
    searchQueryView.setOnTouchListener(null);
    searchQueryView = null;
    editButtonView.setOnClickListener(null);
    editButtonView = null;
  }
}
