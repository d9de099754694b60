/*
 * Feeds a RecyclerView with a header row followed by one row per RecentSearch. Header clicks reach
 * the listener's onHistoryClick through the view binding; item row clicks reach
 * onRecentItemSelected with the row converted back to a list index. The list is held by reference:
 * setItems swaps it without notifying the view, so callers follow it with notifyDataSetChanged, as
 * SearchActivity does.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.RecentSearch;

/**
 * Row 0 is always a header, so item rows are shifted by one. With 3 items, getItemCount() returns 4 and rows
 * 1 to 3 show items 0 to 2.
 */
public class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<RecentSearch> items;
    private boolean showDivider = true;

    public interface RecentSearchListener {
        void onRecentItemSelected(int position);

        void onHistoryClick();
    }

    private RecentSearchListener listener;

    RecentSearchAdapter(List<RecentSearch> items, RecentSearchListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Takes an adapter position, not a list index: position 1 gives items.get(0), and position 0,
     * the header, would ask for index -1.
     */
    RecentSearch getItem(int position) {
        return items.get(position - 1);
    }

    void setItems(List<RecentSearch> items) {
        this.items = items;
    }

    void setShowDivider(boolean show) {
        showDivider = show;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows have nothing to bind.
        if (holder instanceof RecentItemView) {
            ((RecentItemView) holder).bind(position);
        }
    }

    @Override
    public int getItemCount() {
        // items must be non-null; an empty list still gives one row, the header.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new HeaderView(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recent_search_header, parent, false));
            default:
                return new RecentItemView(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recent_search_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // Type 1 marks the header; other rows get the default type 0 from the superclass,
            // which onCreateViewHolder's default branch inflates as an item row.
            return 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    class HeaderView extends RecyclerView.ViewHolder {
        HeaderView(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void onClick(View v) {
            if (listener != null) {
                listener.onHistoryClick();
            }
        }
    }

    class RecentItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView recentSearch;
        View dividerView;

        RecentItemView(View v) {
            super(v);
            ButterKnife.bind(this, v);
            v.setOnClickListener(this);
        }

        void bind(int position) {
            RecentSearch item = getItem(position);
            if (!TextUtils.isEmpty(item.queryText())) {
                recentSearch.setText(item.queryText());
            } else {
                recentSearch.setText(null);
            }

            // The divider shows only under the last row and only while showDivider is set; with 3
            // items only position 3 can show it.
            dividerView.setVisibility(position == items.size() && showDivider
                    ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Converts the row back to a list index; a holder no longer in the list has
                // adapter position -1 and would report -2.
                listener.onRecentItemSelected(getAdapterPosition() - 1);
            }
        }

    }
}
