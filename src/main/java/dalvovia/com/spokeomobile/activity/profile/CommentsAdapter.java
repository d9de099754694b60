/*
 * Lists comments under a header row in a RecyclerView, showing only the first three until the user
 * expands the list. Position 0 is the header, and position p of 1 or more shows comments.get(p -
 * 1). One expanded flag, shared by every row holder, drives both getItemCount and which row shows
 * the view more or view less toggle. Tapping the toggle flips the flag and rebinds all rows. The
 * header shows the total comment count and a subtitle with the phone number in bold.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Comment;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private List<Comment> comments;
  /**
   * Shared by all MessageView holders. While it is false, at most three comments are shown.
   */
  private boolean expanded = false;
  private String phoneNumber;

  CommentsAdapter(List<Comment> comments, String phoneNumber) {
    this.comments = comments;
    this.phoneNumber = phoneNumber;
  }

  /**
   * Offsets by one for the header row, so position 1 maps to index 0.
   */
  private Comment getComment(int position) {
    return comments.get(position - 1);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder;
    // getItemViewType returns 0 only for position 0, so exactly one header holder is bound.
    if (viewType == 0) {
      viewHolder = new HeaderView(LayoutInflater.from(parent.getContext()).inflate(R.layout.telemarketer_comments_header, parent, false));
    }
    else {
      viewHolder = new MessageView(LayoutInflater.from(parent.getContext()).inflate(R.layout.telemarketer_comments, parent, false));
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof HeaderView) {
      ((HeaderView) holder).bindHeader();
    }
    else if (holder instanceof MessageView) {
      ((MessageView) holder).bind(position);
    }
  }

  @Override
  public int getItemCount() {
    // Example: 2 comments give 3 rows, and 5 comments give 4 rows collapsed or 6 expanded. Exactly
    // 3 comments also give 4 rows, but shouldShowToggle then shows no toggle.
    if (expanded || comments.size() <= 3) {
      return comments.size() + 1;
    }
    else {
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

  class MessageView extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView dateText;
    TextView commentText;
    TextView reportText;
    TextView adjustViewText;
    RelativeLayout adjustView;
    ImageView adjustImage;
    private Context context;

    MessageView(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      context = itemView.getContext();
      adjustView.setOnClickListener(this);
    }

    /**
     * The toggle sits on the last visible row: position 3 when collapsed and position
     * comments.size() when expanded. With fewer than 4 comments nothing is hidden, so there is no
     * toggle. Example: with 5 comments expanded, the toggle is at position 5.
     */
    private boolean shouldShowToggle(int position) {
      if (comments.size() < 4) {
        return false;
      }
      if (expanded && position == comments.size()) {
        return true;
      }
      else if (!expanded && position == 3) {
        return true;
      }
      return false;
    }

    void bind(int position) {
      Comment comment = getComment(position);
      // Parses the stored text as yyyy-MM-dd HH:mm:ss and shows it as MM/dd/yyyy in the default
      // locale. On a ParseException only the stack trace is printed, and dateText is not set in
      // this bind.
      SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      SimpleDateFormat viewFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
      try {
        Date date = dbFormat.parse(comment.getDate());
        dateText.setText(viewFormat.format(date));
      } catch (ParseException e) {
        e.printStackTrace();
      }
      commentText.setText(comment.getText());

      // Hides the report line when the report type is the literal text "null" or an empty string.
      // getReportType must return non-null here, or equals throws.
      if (comment.getReportType().equals("null") || comment.getReportType().equals("")) {
        reportText.setVisibility(View.GONE);
      } else {
        reportText.setVisibility(View.VISIBLE);
        reportText.setText(context.getString(R.string.telemarketer_report_type, comment.getReportType()));
      }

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
        // Holders are recycled, so the toggle must be hidden explicitly on every row that should
        // not show it.
        adjustView.setVisibility(View.GONE);
      }
    }

    @Override
    public void onClick(View view) {
      // Flips the adapter-wide flag. notifyDataSetChanged makes the list read getItemCount again
      // and rebind every row, so the row count, labels and arrows all match the new state.
      expanded = !expanded;
      notifyDataSetChanged();
    }
  }

  class HeaderView extends RecyclerView.ViewHolder {
    TextView titleText;
    TextView subText;
    private Context context;

    HeaderView(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      context = itemView.getContext();

    }

    void bindHeader() {
      // Counts all comments, including those hidden while the list is collapsed.
      titleText.setText(context.getString(R.string.comment_info_str, comments.size() + ""));
      SpannableString subtitle = new SpannableString(context.getString(R.string.telemarketer_comment_str, phoneNumber));
      // Bolds the last phoneNumber.length() characters, which assumes the formatted text ends
      // with the number. Example: text of length 20 ending in a 3-character number bolds characters
      // 17 to 20.
      subtitle.setSpan(new StyleSpan(Typeface.BOLD), subtitle.length() - phoneNumber.length(), subtitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      subText.setText(subtitle);
    }
  }
}
