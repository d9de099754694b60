/*
 * Shows FCRA entries from a sorted map as checkable rows and keeps track of which entries are
 * checked. The adapter copies the map's keys in order when it is built, and each bound row parses
 * its key into an integer id. A row's checkbox adds or removes that id in one shared list and then
 * hands the whole list to the listener. Clicking anywhere in a row's content toggles its checkbox,
 * which runs the same change path.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TreeMap;

import dalvovia.com.spokeomobile.R;

public class FcraListAdapter extends RecyclerView.Adapter<FcraListAdapter.FcraViewHolder> {
  private TreeMap<String, String> items;
  private static String[] keys;
  private SelectionListener listener;
  /**
   * Static, so the ids are shared across all adapter instances; each new adapter clears them, as
   * its boxes start unchecked.
   */
  private static ArrayList<Integer> selectedIds = new ArrayList<Integer>();

  FcraListAdapter(TreeMap<String, String> items, SelectionListener listener) {
    this.items = items;
    selectedIds.clear();
    // Keys come out in TreeMap string order, so "10" comes before "2". Row positions index into
    // this static array, and the last-row check below reads it too.
    keys = items.keySet().toArray(new String[0]);
    this.listener = listener;
  }

  @Override public void onBindViewHolder(FcraViewHolder viewHolder, int position) {
    viewHolder.itemText.setText(items.get(keys[position]));
    // Each key must be a decimal integer string, or parseInt throws NumberFormatException.
    viewHolder.itemId = Integer.parseInt(keys[position]);
    viewHolder.listener = listener;
  }

  @Override
  public FcraViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fcra_list_row,
        viewGroup, false);
    return new FcraViewHolder(view);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  public static class FcraViewHolder extends RecyclerView.ViewHolder {
    private TextView itemText;
    private AppCompatCheckBox checkBox;
    private int itemId;
    private SelectionListener listener;

    public FcraViewHolder(View itemView) {
      super(itemView);
      itemText = itemView.findViewById(R.id.fcra_list_item);
      checkBox = itemView.findViewById(R.id.fcra_checkbox);
      LinearLayout layout = itemView.findViewById(R.id.fcra_content_view);
      layout.setOnClickListener(view -> {
        if (checkBox.isChecked()) {
          checkBox.setChecked(false);
        } else {
          checkBox.setChecked(true);
        }
      });
      checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
        if (isChecked) {
          selectedIds.add(itemId);
        } else {
          // The Integer cast picks remove(Object), so the id value is removed rather than the
          // element at that index.
          selectedIds.remove((Integer) itemId);
        }
        // The last row reports its own state separately.
        if (getAdapterPosition() == keys.length - 1 && listener != null) {
          listener.onAllSelectedChanged(isChecked);
        }
        if (listener != null) {
          // The same static list object is passed on every change, so a listener that keeps it
          // sees later changes too.
          listener.onSelectionChanged(selectedIds);
        }
      });
    }
  }

  public interface SelectionListener {
    void onSelectionChanged(ArrayList<Integer> selectedItems);

    void onAllSelectedChanged(boolean allSelected);
  }
}
