/*
 * Renders UpdateKey history entries as two kinds of rows: entries with a name become header rows
 * showing that name, and the others become item rows showing their search's name text. setItems
 * diffs the previous list against the new one with DiffUtil and dispatches change notifications
 * before storing the new list. Row taps and delete taps reach the ItemSelectionListener as
 * onItemSelected and onItemDeselected, carrying the row's bound entry.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.updates.UpdateKey;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Null until the first setItems, which getItemCount treats as zero rows.
   */
  private List<UpdateKey> items;
  private final ItemSelectionListener listener;

  SearchHistoryAdapter(ItemSelectionListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemViewType(int position) {
    // View type 0 is a header (a named entry) and 1 is an item row; onCreateViewHolder relies on
    // the same numbering.
    return items.get(position).getName() != null ? 0 : 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    UpdateKey item = items.get(position);
    if (holder instanceof HeaderViewHolder) {
      HeaderViewHolder view = (HeaderViewHolder) holder;
      view.setTitle(item.getName());
    } else if (holder instanceof ItemView) {
      ItemView view = (ItemView) holder;
      view.bind(item);
    }
  }

  void setItems(final List<UpdateKey> items) {

    // Captured before reassignment so the callback compares against the previous list;
    // calculateDiff runs synchronously on the calling thread.
    final List<UpdateKey> oldItems = this.items;
    DiffUtil.calculateDiff(new DiffUtil.Callback() {
      @Override
      public int getOldListSize() {
        return oldItems != null ? oldItems.size() : 0;
      }

      @Override
      public int getNewListSize() {
        // The new list must be non-null, since its size is read here.
        return items.size();
      }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Delegates to areContentsTheSame, which compares entries with equals.
        return areContentsTheSame(oldItemPosition, newItemPosition);
      }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Whole-entry equality serves as both the identity and the content check, so an edited
        // entry diffs as a removal plus an insertion, not as a change.
        return oldItems.get(oldItemPosition).equals(items.get(newItemPosition));
      }
    }).dispatchUpdatesTo(this);
    this.items = items;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      TextView itemView = (TextView) LayoutInflater.from(parent.getContext())
          .inflate(R.layout.search_history_header, parent, false);
      return new HeaderViewHolder(itemView);
    } else {
      final View itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.search_history_item, parent, false);
      return new ItemView(itemView);
    }
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView titleText;

    HeaderViewHolder(TextView titleText) {
      super(titleText);
      this.titleText = titleText;
    }

    void setTitle(String title) {
      titleText.setText(title);
    }
  }

  class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by bind; both click handlers report this entry, meaning whatever the row last displayed.
     */
    private UpdateKey boundItem;

    TextView titleView;

    ItemView(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      // The whole row is the tap target for selection, while the delete view gets its own listener
      // from the binding.
      itemView.setOnClickListener(this);
    }

    void bind(final UpdateKey item) {
      // Without a search, the title text is cleared.
      if (item.getSearch() != null) {
        titleView.setText(item.getSearch().nameText());
      } else {
        titleView.setText(null);
      }
      boundItem = item;
    }

    @Override
    public void onClick(View view) {
      // A null listener makes taps do nothing.
      if (listener != null) {
        listener.onItemSelected(boundItem);
      }
    }

    void onClickDelete() {
      if (listener != null) {
        listener.onItemDeselected(boundItem);
      }
    }
  }
}
