package dalvovia.com.spokeomobile.activity.contacts;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Phone book list with a search filter. A section letter is shown only on the position that first
 * claimed that letter.
 */
public class PhoneBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private List<Contact> filteredContacts;
    private List<Contact> contacts;
    private ItemClickListener listener;
    /**
     * Maps each section letter to the adapter position that first bound it. It is cleared with new
     * data or a new filter result, because positions then shift.
     */
    private final Map<Character, Integer> letterPositions = new HashMap<Character, Integer>();

    PhoneBookAdapter(ItemClickListener listener, List<Contact> items) {
        this.listener = listener;
        contacts = items;
        // Both lists start as the same list. Filtering replaces only filteredContacts, and the
        // unfiltered contacts are what every search starts from.
        filteredContacts = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhoneBookItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhoneBookItem contactItem = (PhoneBookItem) holder;
        contactItem.bind(getContact(position));
    }

    private Contact getContact(int index) {
        return filteredContacts.get(index);
    }

    void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        filteredContacts = contacts;
        // Old letter positions would point at the wrong rows, so they are cleared with the data.
        letterPositions.clear();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return filteredContacts == null ? 0 : filteredContacts.size();
    }

    public interface ItemClickListener {
        void onItemClick(int position, Contact details);
    }

    class PhoneBookItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView letterView;
        ContactAvatarView avatarView;
        TextView nameView;
        TextView matchesView;

        private Contact contact;

        PhoneBookItem(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        void bind(Contact contact) {
            // A null contact leaves the row showing whatever it held before.
            if (contact == null) {
                return;
            }
            this.contact = contact;
            avatarView.setContact(contact);
            nameView.setText(contact.getDisplayName());

            int visibility = View.GONE;
            // The matches label shows when the click count is above zero or the person id is
            // non-empty.
            boolean shouldBeVisible = contact.getClickCount() > 0 || !TextUtils.isEmpty(contact.getPersonId());

            if (shouldBeVisible) {
                visibility = View.VISIBLE;
            }
            matchesView.setVisibility(visibility);

            //letter
            if (TextUtils.isEmpty(contact.getDisplayName())) {
                letterView.setVisibility(View.INVISIBLE);
                return;
            }
            // Letters are compared after upper-casing, so "anna" and "Anna" share "A". Anything
            // that is not a letter, such as "3M" or "+1 555", falls under "#".
            char letter = contact.getDisplayName().toUpperCase().charAt(0);
            if (!Character.isLetter(letter)) {
                if (letterPositions.containsKey('#')
                        && letterPositions.get('#') != getAdapterPosition()) {
                    letterView.setVisibility(View.INVISIBLE);
                } else {
                    letterPositions.put('#', getAdapterPosition());
                    letterView.setVisibility(View.VISIBLE);
                    letterView.setText("#");
                }
            } else {
                // The letter text is set even when hidden, so the row keeps its size whether or
                // not the header shows.
                if (letterPositions.containsKey(letter)) {
                    if (letterPositions.get(letter) == getAdapterPosition()) {
                        letterView.setVisibility(View.VISIBLE);
                        letterView.setText(String.valueOf(letter));
                    } else {
                        letterView.setText(String.valueOf(letter));
                        letterView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    letterPositions.put(letter, getAdapterPosition());
                    letterView.setVisibility(View.VISIBLE);
                    letterView.setText(String.valueOf(letter));
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition(), contact);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty search returns the full contacts list. Otherwise display names are
                // matched through containsIgnoringFormatting, and null entries are skipped.
                String searchString = constraint.toString();
                final FilterResults oReturn = new FilterResults();
                if (searchString.isEmpty()) {
                    oReturn.values = contacts;
                } else {
                    final List<Contact> filteredList = new ArrayList<Contact>();
                    for (Contact details : contacts) {
                        if (details != null && PhoneFormatUtils.containsIgnoringFormatting(searchString, details.getDisplayName())) {
                            filteredList.add(details);
                        }
                    }
                    oReturn.values = filteredList;
                }
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced and the letter positions are reset, since every row
                // may now sit at a new position.
                filteredContacts = (List<Contact>) results.values;
                letterPositions.clear();
                notifyDataSetChanged();
            }
        };
    }
}
