/*
 * Lists telemarketer contacts in a RecyclerView, followed by one extra row that opens
 * AddTelemarketersActivity. Every row uses the same layout, and ViewHolder.bind switches a row
 * into add mode for the extra one. Tapping a normal row goes to the TelemarketerClickListener. The
 * remove button clears the contact's telemarketer flag in Realm, drops its numbers from the saved
 * telemarketer number set through BlockListHelper, removes the row and shows a snackbar. The list
 * passed in is kept by reference, so removals also change the caller's list.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;

import java.util.HashSet;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.Person;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;

public class TelemarketerAdapter extends RecyclerView.Adapter<TelemarketerAdapter.ViewHolder> {
    /**
     * Positions 0 to size-1 map to these contacts, and position size is the add row.
     */
    private List<Contact> telemarketers;
    private TelemarketerAdapter.TelemarketerClickListener listener;

    interface TelemarketerClickListener {
        void onTelemarketerClick(Contact contact);
    }

    TelemarketerAdapter(List<Contact> calls, TelemarketerAdapter.TelemarketerClickListener listener) {
        this.telemarketers = calls;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //If last item, add new telemarketer
        if (position == telemarketers.size()) {
            // Passing null is the add-row signal to bind.
            holder.bind(null);
        } else {
            holder.bind(telemarketers.get(position));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.telemarketer_list_item, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        //return an extra view for the "add telemarketer" row
        return telemarketers.size() + 1;
    }

    /**
     * A non-static inner class, so its lambdas read the outer telemarketers list and listener
     * directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView addTelemarketer;
        TextView numberView;
        TextView blocksView;
        ImageView telemarketerIcon;
        ImageView removeButton;

        /**
         * The same adapter as the outer instance, used here for notifyItemRemoved.
         */
        private TelemarketerAdapter adapter;

        ViewHolder(View view, TelemarketerAdapter adapter) {
            super(view);
            ButterKnife.bind(this, view);
            this.adapter = adapter;

            // Without a listener, clicks do nothing, including on the add row, and so does a
            // click on a row being removed (NO_POSITION).
            view.setOnClickListener(v -> {
                        if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            // For example, with 3 contacts, position 3 is the add row and opens
                            // the add screen.
                            if (getAdapterPosition() == telemarketers.size()) {
                                openAddScreen(v.getContext());
                            } else {
                                listener.onTelemarketerClick(telemarketers.get(getAdapterPosition()));
                            }
                        }
                    }
            );
        }

        /**
         * Each normal bind installs a new remove listener. In add mode the old listener stays, but
         * the button is hidden.
         */
        void bind(final Contact contact) {
            if (contact == null) {
                setAddMode(true);
                return;
            }

            setAddMode(false);
            removeButton.setOnClickListener(v -> {
                // The position is read at tap time, not bind time, so it stays right after earlier
                // rows are removed.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                //Get the item at this position.
                Contact item = telemarketers.get(position);

                //Unblock the number
                Realm realmInstance = ModelManager.getInstance().realmFor(v.getContext());
                // The flag change happens inside a Realm transaction, as Realm needs for writes to
                // managed objects.
                realmInstance.beginTransaction();
                item.setTelemarketer(false);
                realmInstance.commitTransaction();

                // A copy of the stored number set is edited and then saved back whole.
                HashSet<String> phoneNumbers = new HashSet<>(BlockListHelper.getTelemarketerPhoneNumbers(v.getContext()));
                BlockListHelper.removeNumbersFromSet(item.getDetails(), phoneNumbers);
                BlockListHelper.saveTelemarketerPhoneNumbers(v.getContext(), phoneNumbers);

                //Remove item from list
                //Guard against a position past the end of the list
                if (position < telemarketers.size()) {
                    telemarketers.remove(position);
                }
                adapter.notifyItemRemoved(position);

                // The number comes from the row's text view, so the message shows the formatted
                // number or display name that was on screen.
                showUnflagError(v, numberView.getText().toString());

                // Closed only after the reads from item above.
                ModelManager.getInstance().closeRealm(v.getContext());
                new AnalyticsUtils(v.getContext()).trackEvent("telemarketer_deleted");
            });

            Person contactDetails = contact.getDetails();
            // Shows the first phone number, formatted by PhoneNumberUtils. A contact with no
            // numbers shows its display name instead.
            if (contactDetails.phoneNumberList() != null && contactDetails.phoneNumberList().size() > 0) {
                LabeledValue phone = contactDetails.phoneNumberList().get(0);
                if (phone != null) {
                    numberView.setText(PhoneNumberUtils.formatNumber(phone.valueText()));
                }
            } else {
                //No phone number, use the display name
                numberView.setText(contact.getDisplayName());
            }

            Context context = numberView.getContext();
            // Exactly one block uses the singular string. Zero or more than one use the plural
            // string, so 3 gives the multi string with 3.
            if (contact.getBlockCount() == 1) {
                blocksView.setText(context.getString(R.string.telemarketer_list_blocked, 1));
            } else {
                blocksView.setText(context.getString(R.string.telemarketer_list_blocked_multi, contact.getBlockCount()));
            }
        }

        private void setAddMode(boolean addMode) {
            addTelemarketer.setVisibility(addMode ? View.VISIBLE : View.GONE);
            numberView.setVisibility(addMode ? View.GONE : View.VISIBLE);
            blocksView.setVisibility(addMode ? View.GONE : View.VISIBLE);
            removeButton.setVisibility(addMode ? View.GONE : View.VISIBLE);
            // In add mode the avatar is INVISIBLE, not GONE, so it keeps its space in the layout.
            telemarketerIcon.setVisibility(addMode ? View.INVISIBLE : View.VISIBLE);
        }

        private void showUnflagError(View v, String number) {
            // Any exception while building or showing the snackbar is logged as a warning and not
            // rethrown, so the removal above stands.
            try {
                if (v != null) {
                    // 2000 is a custom duration in milliseconds.
                    Snackbar.make(v, v.getContext().getString(R.string.telemarketer_not_flag, number), 2000).show();
                }
            } catch (Exception e) {
                Log.w("TelemarketerAdapter", e);
            }
        }

        void openAddScreen(Context context) {
            // Started from the row's context. launchAddList in TelemarketerListActivity starts the
            // same screen.
            context.startActivity(new Intent(context, AddTelemarketersActivity.class));
        }
    }
}
