/*
 * Footer row of the updates list that shows one of two texts, depending on whether the list is
 * expanded, and flips that state when tapped. A tap records an analytics event, passes the
 * fragment the opposite show-all value and has the fragment rebuild its adapter. The item's own
 * expanded flag is never changed here, so the new state shows only through the items the fragment
 * builds next.
 */
package dalvovia.com.spokeomobile.activity.contacts.updates;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.UpdatesFragment;

public class UpdatesFooterItem extends AbstractSectionableItem<UpdatesFooterItem.FooterViewHolder, IHeader> {
    private String collapsedText;
    private String expandedText;
    private boolean expanded;
    private UpdatesFragment fragment;

    public UpdatesFooterItem(String collapsedText, String expandedText, boolean expanded, UpdatesFragment fragment) {
        // A null header leaves the footer outside any section.
        super(null);
        Log.d("UpdatesFooterItem", "UpdatesFooterItem constructor") ;
        this.collapsedText = collapsedText;
        this.expandedText = expandedText;
        this.expanded = expanded;
        this.fragment = fragment;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at expandedText, so footers with the same expanded text are equal
        // even when their expanded flags or collapsed texts differ.
        if (o instanceof UpdatesFooterItem) {
            return ((UpdatesFooterItem) o).expandedText.equals(expandedText);
        }
        return false;
    }

    @Override
    public FooterViewHolder createViewHolder(View v, FlexibleAdapter<IFlexible> adapter) {
        return new FooterViewHolder(v, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.updates_footer;
    }

    @Override
    public int getItemViewType() {
        // Differs from the 0 returned by UpdatesItem, so the two row kinds are not handed each
        // other's recycled views.
        return 2;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FooterViewHolder holder, int position, List payloads) {
        Log.d("UpdatesFooterItem", "UpdatesFooterItem bindViewHolder") ;

        holder.text.setText(expanded ? expandedText : collapsedText);
        holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment == null) {
                    return;
                }
                if (fragment.getAnalytics() != null) {
                    // The first event argument names the action being taken: View_Less when
                    // collapsing and View_More when expanding.
                    if (expanded) {
                        fragment.getAnalytics().trackCategoryEvent("View_Less", "Update_Log_View_More");
                    } else {
                        fragment.getAnalytics().trackCategoryEvent("View_More", "Update_Log_View_More");
                    }
                }
                // Requests the opposite of this item's state, so with expanded true the fragment
                // is told to stop showing all.
                fragment.setShowAll(!expanded);
                fragment.createUpdateAdapter();
            }
        });
    }

    public static class FooterViewHolder extends FlexibleViewHolder {
        public TextView text;
        public View moreButton;

        public FooterViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            Log.d("UpdatesFooterItem.ViewH", "UpdatesFooterItem.ViewHolder constructor") ;

            text = view.findViewById(R.id.view_more);
            // The whole row is the click target, not just the label.
            moreButton = view;

        }
    }

}
