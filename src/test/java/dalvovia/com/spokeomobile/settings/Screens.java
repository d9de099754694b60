package dalvovia.com.spokeomobile.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.SettingsActivity;

/** Finding and tapping rows of the settings lists, as a user does. */
final class Screens {

  private Screens() {
  }

  /** The Settings tab as ContactsActivity's pager shows it, hosted here in a plain activity. */
  static ActivityController<AppCompatActivity> settingsTab() {
    ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
    host.get().getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, new SettingsActivity()).commitNow();
    return host;
  }

  /** Starts the screen a row of the Settings tab opens, as the tab starts it. */
  static <T extends Activity> ActivityController<T> openFromTab(String title, Class<T> screen) {
    AppCompatActivity tab = settingsTab().get();
    click(tab.findViewById(android.R.id.list), title);
    Intent intent = shadowOf(tab).getNextStartedActivity();
    if (!intent.getComponent().getClassName().equals(screen.getName())) {
      throw new AssertionError(title + " opened " + intent.getComponent());
    }
    return Robolectric.buildActivity(screen, intent).setup();
  }

  /** Lays a list out tall enough for every row (no window is drawn here). */
  static void relayout(View list) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 6000);
  }

  static List<String> texts(View view) {
    if (view instanceof ListView || view instanceof RecyclerView) {
      relayout(view);
    }
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(view, texts);
    return texts;
  }

  /** The shown row of a list (a ListView or RecyclerView) whose texts include the given one. */
  static View row(ViewGroup list, String text) {
    relayout(list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (texts(list.getChildAt(i)).contains(text)) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + text + " in " + texts(list));
  }

  /** Taps a row of a list, as the list reports a tap. */
  static void click(ListView list, String text) {
    View row = row(list, text);
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
  }
}
