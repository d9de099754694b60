/*
 * List row for one UpdateEntry with an optional Contact, shown through FlexibleAdapter and
 * deletable by swipe. Binding hands the contact, update and listener to the view holder, so a tap
 * reports whatever the row was last bound with. It also writes an HTML summary built from the
 * update count and picks an avatar. The two ids copied from the update in the constructor are what
 * UpdatesAdapter uses to delete the row.
 */
package dalvovia.com.spokeomobile.activity.contacts.updates;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.UpdateEntry;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Updates Item for {@link dalvovia.com.spokeomobile.activity.contacts.UpdatesFragment}
 */

public class UpdatesItem extends AbstractFlexibleItem<UpdatesItem.ItemViewHolder> {

    private Contact contact;
    private UpdateEntry update;
    /**
     * Taken from the update's server id value; UpdatesAdapter sends it with the delete request.
     */
    private long contactId;
    /**
     * Update id that UpdatesAdapter uses to delete the stored entry.
     */
    private long updateId;
    private UpdateSelectionListener listener;

    public UpdatesItem(Contact contact, UpdateEntry update, UpdateSelectionListener listener) {
        // Marks the row as swipeable, so swipes on it reach UpdatesAdapter.onItemSwiped.
        setSwipeable(true);

        this.contact = contact;
        this.update = update;
        this.listener = listener;
        // update must be non-null here, because both ids are read from it at once.
        this.updateId = update.getUpdateIdValue();
        this.contactId = update.getServerIdValue();
    }

    @Override
    public boolean equals(Object o) {
        // Rows compare by their update alone, so two items wrapping equal updates are equal
        // whatever their contact or listener.
        if (o instanceof UpdatesItem) {
            return ((UpdatesItem) o).update.equals(update);
        }
        return false;
    }

    public long getUpdateId() {
        return updateId;
    }

    public long getContactId() {
        return contactId;
    }

    @Override
    public int getItemViewType() {
        // Type 0 keeps these rows apart from the footer's type 2.
        return 0;
    }

    @Override
    public UpdatesItem.ItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new UpdatesItem.ItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, UpdatesItem.ItemViewHolder holder, int position,
                                 List payloads) {
        ContactAvatarView avatar = holder.avatar;
        TextView text = holder.text;

        // The holder keeps these values for its click handler. They are set on every bind, so a
        // recycled holder reports the row it now shows.
        holder.setContact(contact);
        holder.setUpdate(update);
        holder.setListener(listener);

        //Bind summary
        bindSummary(text);

        // A contact avatar takes precedence over initials. When there is no contact and isValid() is
        // false (the update was deleted), the info avatar replaces the previous row's.
        if (contact != null) {
            avatar.setContact(contact);
        } else if (update.isValid()){
            avatar.showInitials(update.getNameText());
        } else {
            avatar.showInfoAvatar();
        }
    }

    private void bindSummary(TextView textView) {
        // Text is built only when isValid() is true; otherwise it is cleared, so a reused row does
        // not keep the previous row's summary.
        if (update != null && update.isValid()) {
            int updateCount = update.getUpdateCountValue();
            String name = update.getNameText();
            String category = update.getDisplayCategory();
            String content;
            // With count 3 and name N the text is "<b>N</b> has 3 contact info updates.". With
            // count 1 it reads "<b>N</b> has an updated address in V" for the category "address"
            // and "<b>N</b> has an updated phone V" for a category such as "phone". A count of 0
            // or below gives empty text.
            if (updateCount > 1) {
                content = "<b>" + name + "</b> has " + updateCount + " contact info updates.";
            } else if (updateCount == 1) {
                String value = update.getContentText();
                content = "<b>" + name + "</b> has an updated " + category;
                if(category.equals("address")){
                  content+=" in " + value;
                }else{
                    content+= " " + value;
                }
            } else {
                content = "";
            }
            // Html.fromHtml turns the <b> tags into a bold span around the name.
            textView.setText(Html.fromHtml(content));
        } else {
            textView.setText(null);
        }
    }


    @Override
    public int getLayoutRes() {
        return R.layout.updates_item;
    }

    public interface UpdateSelectionListener {
        void onUpdateSelected(UpdateEntry update, Contact contact);
    }


    protected static final class ItemViewHolder extends FlexibleViewHolder {

        public ContactAvatarView avatar;
        TextView text;
        /**
         * Part of the row that holds the avatar and text; it is returned as the swipeable front
         * view.
         */
        private View frontView;
        /**
         * Returned as the rear-left view, which the adapter's swipe handling shows behind the
         * front view.
         */
        private View rearView;
        private Contact contact;
        private UpdateEntry update;
        private UpdateSelectionListener listener;

        public ItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            frontView = view.findViewById(R.id.upates_item_front_view);
            rearView = view.findViewById(R.id.updates_item_rear_left_swipe_view);

            avatar = frontView.findViewById(R.id.updates_item_avatar);
            text = frontView.findViewById(R.id.updates_item_text);


            // The whole row is clickable, and onClick below passes the bound update and contact to
            // the listener.
            view.setOnClickListener(this);
        }

        public void setContact(Contact c) {
            contact = c;
        }

        @Override
        public View getRearLeftView() {
            return rearView;
        }

        @Override
        public View getFrontView() {
            return frontView;
        }

        @Override
        public void onClick(View view) {
            // The superclass handler runs first, and with a null listener the tap does nothing
            // more.
            super.onClick(view);

            if (listener != null) {
                listener.onUpdateSelected(update, contact);
            }
        }

        public void setUpdate(UpdateEntry u) {
            update = u;
        }

        public void setListener(UpdateSelectionListener listener) {
            this.listener = listener;
        }
    }
}
