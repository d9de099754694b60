/*
 * A swipeable FlexibleAdapter row summarizing how many updates of one category an UpdateEntry
 * records. Binding picks an avatar style and an action verb from the entry's display category and
 * sets HTML text: a bold count and noun, the verb, then a fixed sign-off. The view holder exposes
 * a front view and a rear left swipe view, so the adapter can slide the front over the rear.
 */
package dalvovia.com.spokeomobile.base.items;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.UpdateEntry;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

public class UpdatesItem extends AbstractFlexibleItem<UpdatesItem.UpdateItemViewHolder> {
    private UpdateEntry entry;

    public UpdatesItem(UpdateEntry entry) {
        Log.d("ActionUpdateItem", "ActionUpdateItem constructor");
        setSwipeable(true);
        this.entry = entry;
    }


    @Override
    public boolean equals(Object o) {
        // Equality follows the wrapped entry, so two items holding equal entries count as the same
        // row.
        return (o instanceof UpdatesItem) && ((UpdatesItem) o).entry.equals(entry);
    }

    public long getUpdateId() {
        return entry.getUpdateIdValue();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, UpdateItemViewHolder holder, int position, List payloads) {
        Log.d("ActionUpdateItem", "ActionUpdateItem bindViewHolder");

        ContactAvatarView avatarView = holder.avatarView;
        TextView textView = holder.textView;
        int updateCount = entry.getUpdateCountValue();

        String resultString = "";
        // Only the noun gets the suffix. A count of 3 gives "3 Contacts" and 1 gives "1 Contact";
        // 0 or below also stays singular.
        String plural = (updateCount > 1 ? "s" : "");

        String category = entry.getDisplayCategory();
        String action = "";
        // A category outside these four leaves the noun and verb empty and the avatar as it was
        // last set.
        switch (category) {
            case "contacts":
                resultString = (entry.getUpdateCountValue() + " Contact");
                avatarView.showInitials(entry.getNameText());
                action = "created";
                break;
            case "telemarketer":
                resultString = (entry.getUpdateCountValue() + " Telemarketer");
                avatarView.showTelemarketerAvatar();
                action = "blocked";
                break;
            case "unwanted":
                resultString = (entry.getUpdateCountValue() + " Unwanted Call");
                avatarView.showUnwantedAvatar();
                action = "blocked";
                break;
            case "unknown":
                resultString = (entry.getUpdateCountValue() + " Unknown Caller");
                avatarView.showInfoAvatar();
                action = "identified";
                break;
        }
        // For category unwanted with count 2 this builds "<b>2 Unwanted Calls</b> blocked by" plus
        // the fixed sign-off, and Html.fromHtml renders the count and noun in bold.
        String text = ("<b>" +
                (resultString) + plural + "</b> " +
                action +
                " by Acme." );
        textView.setText(Html.fromHtml(text));
    }

    @Override
    public UpdateItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new UpdateItemViewHolder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.updates_item;
    }

    @Override
    public int getItemViewType() {
        // Every item of this class shares view type 1.
        return 1;
    }

    protected final class UpdateItemViewHolder extends FlexibleViewHolder {

        private View frontView;
        private View rearSwipeView;
        public ContactAvatarView avatarView;
        TextView textView;

        public UpdateItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // Avatar and text are looked up inside the front view only. The rear view is returned
            // separately by getRearLeftView().
            frontView = view.findViewById(R.id.upates_item_front_view);
            rearSwipeView = view.findViewById(R.id.updates_item_rear_left_swipe_view);

            avatarView = frontView.findViewById(R.id.updates_item_avatar);
            textView = (frontView.findViewById(R.id.updates_item_text));
        }

        @Override
        public View getRearLeftView() {
            return rearSwipeView;
        }

        @Override
        public View getFrontView() {
            return frontView;
        }
    }
}
