/*
 * Lists similar telemarketers as StringPair rows below a fixed header, collapsing to three rows
 * until the user expands the list. Position 0 is the header, which binds no data, and position p
 * of 1 or more shows telemarketers.get(p - 1). A single expanded flag, shared by all row holders,
 * decides the row count and which row shows the view more or view less toggle. A tap on the toggle
 * flips the flag and rebinds everything, while a tap elsewhere on a row passes that row's pair to
 * the ItemClickListener.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.StringPair;

public class SimilarTelemarketersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Receives the StringPair of the row that was tapped.
   */
  interface ItemClickListener {
    void onItemClick(StringPair item);
  }

  private List<StringPair> telemarketers;
  private boolean expanded = false;
  /**
   * May be null, in which case only toggle taps have an effect.
   */
  private ItemClickListener listener;

  SimilarTelemarketersAdapter(List<StringPair> telemarketers, ItemClickListener listener) {
    this.telemarketers = telemarketers;
    this.listener = listener;
  }

  private StringPair getTelemarketer(int position) {
    return telemarketers.get(position - 1);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder;
    if (viewType == 0) {
      viewHolder = new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.similar_telemarketers_header, parent, false));
    }
    else {
      viewHolder = new MessageView(LayoutInflater.from(parent.getContext()).inflate(R.layout.similar_telemarketer, parent, false));
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The header holder has nothing to bind, so only message rows are handled.
    if (holder instanceof MessageView) {
      ((MessageView) holder).bind(position);
    }
  }

  @Override
  public int getItemCount() {
    if (expanded || telemarketers.size() <= 3) {
      // Add 1 for the header row
      return telemarketers.size() + 1;
    }
    else {
      // Header plus the first three rows; the third row carries the "view more" toggle
      return 4;
    }
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 0;
    }
    return 1;
  }

  class HeaderHolder extends RecyclerView.ViewHolder {
    HeaderHolder(View itemView) {
      super(itemView);
    }
  }

  class MessageView extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView telemarketerNumber;
    TextView complaintText;
    TextView adjustViewText;
    RelativeLayout adjustView;
    ImageView adjustImage;
    private Context context;

    MessageView(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      context = itemView.getContext();

      adjustView.setOnClickListener(this);
      // The toggle container and the whole row share this holder as their listener. onClick tells
      // them apart by the view it receives.
      itemView.setOnClickListener(this);
    }

    private boolean shouldShowToggle(int position) {
      // Same rule as the comments list: the toggle is on position 3 when collapsed, on the last
      // position when expanded, and absent below four items. Example: with 4 items collapsed, rows
      // 1 to 3 show and the toggle is on row 3. When expanded, the toggle moves to row 4.
      if (telemarketers.size() < 4) {
        return false;
      }
      if (expanded && position == telemarketers.size()) {
        return true;
      }
      else if (!expanded && position == 3) {
        return true;
      }
      return false;
    }

    void bind(int position) {
      StringPair telemarketer = getTelemarketer(position);

      telemarketerNumber.setText(telemarketer.getFirst());
      // getFirst is shown as-is, and getSecond is formatted into the complaints string.
      complaintText.setText(context.getString(R.string.telemarketer_complains_str, telemarketer.getSecond()));

      if (shouldShowToggle(position)) {
        if (expanded) {
          adjustViewText.setText(context.getString(R.string.view_less_str));
          adjustImage.setImageResource(R.drawable.expand_less);
        } else {
          adjustViewText.setText(context.getString(R.string.view_more_str));
          adjustImage.setImageResource(R.drawable.expand_more);
        }
        adjustView.setVisibility(View.VISIBLE);
      }
      else {
        // Recycled holders may have shown the toggle before, so it is hidden explicitly here.
        adjustView.setVisibility(View.GONE);
      }
    }

    @Override
    public void onClick(View view) {
      // Only the exact adjustView instance counts as a toggle tap. Every other click comes from
      // the row itself.
      if (view.equals(adjustView)) {
        expanded = !expanded;
        notifyDataSetChanged();
      }
      else if (listener != null) {
        try {
          // getAdapterPosition can return RecyclerView.NO_POSITION while the list is changing,
          // which makes the lookup throw. That exception, or any exception from the listener, is
          // logged as a warning instead of escaping the click.
          listener.onItemClick(getTelemarketer(getAdapterPosition()));
        } catch (Exception e) {
          Log.w("SimilarTelemarketers", e);
        }
      }
    }
  }
}
