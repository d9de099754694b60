/*
 * Measures how far a list's content moved between scroll callbacks by remembering each visible
 * row's top, keyed by adapter position.
 */
package dalvovia.com.spokeomobile.views;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.widget.AbsListView;

public class ScrollOffsetTracker {

  private SparseArray<Integer> previousTops;
  private AbsListView listView;

  public ScrollOffsetTracker(AbsListView list) {
    this.listView = list;
  }

  @SuppressLint("UseSparseArrays")
  public int computeScrollDelta(int firstVisibleItem, int visibleItemCount) {
    SparseArray<Integer> oldTops = previousTops;

    previousTops = new SparseArray<>();

    // Expects visibleItemCount children to be present, with child i showing position
    // firstVisibleItem + i.
    for (int i = 0; i < visibleItemCount; i++)
      previousTops.put(firstVisibleItem + i, listView.getChildAt(i).getTop());

    if (oldTops != null) {
      for (int i = 0; i < oldTops.size(); i++) {
        int position = oldTops.keyAt(i);
        int previousTop = oldTops.get(position);

        Integer currentTop = previousTops.get(position);
        // Uses the lowest old position that is still visible. If position 5 had top 0 and now has
        // top -30, the result is -30. Returns 0 on the first call or when no earlier row is still
        // visible.
        if (currentTop != null) return currentTop - previousTop;
      }
    }

    return 0;
  }
}
