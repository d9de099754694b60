package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

/**
 * Shows blocked contacts followed by one fixed footer row that opens the add screen. The footer
 * always sits at index items.size().
 */
public class UnwantedCallsAdapter extends RecyclerView.Adapter<UnwantedCallsAdapter.ViewHolder>
{
    private List<Contact> items;

    private AnalyticsUtils analytics;

    /**
     * The list is kept by reference and also handed to every ViewHolder. A removal made in a
     * holder therefore changes the row count this adapter reports.
     */
    UnwantedCallsAdapter(List<Contact> items, AnalyticsUtils analyticsUtils) {
        this.items = items;
        this.analytics = analyticsUtils;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.unwanted_calls_row, parent, false);
        return new ViewHolder(itemView, UnwantedCallsAdapter.this, items);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position equal to items.size() is the footer. Binding it with null selects the
        // add-phone layout.
        if (position == items.size()) {//footer item
            holder.bind(null);
        } else {//content item
            holder.bind(items.get(position));
        }
    }

    @Override
    public int getItemCount()
    {
        // One more than the contacts, for the footer, so an empty list still shows one row. For
        // example, 3 contacts give 4 rows.
        return items.size() + 1;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView addPhoneText;
        ImageView blockIcon;
        TextView nameView;

        ImageView unblockButton;

        private List<Contact> items;
        private Context context;
        UnwantedCallsAdapter adapter;


        public ViewHolder(View itemView, UnwantedCallsAdapter adapter, List<Contact> items) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.items = items;
            this.adapter = adapter;
            this.context = itemView.getContext();
        }

        /**
         * Returns the details' formatted display name, or "" when details are missing or the text is
         * empty. It never returns null.
         */
        private String getDetailsDisplayName(Contact contact) {
            if (contact.getDetails() != null && !TextUtils.isEmpty(contact.getDetails().formattedDisplayName())) {
                return contact.getDetails().formattedDisplayName();
            } else {
                return "";
            }
        }

        void launchAddList() {
            Intent intent = new Intent(context, AddUnwantedCallsActivity.class);
            context.startActivity(intent);
        }

        /**
         * Holders are recycled between footer and content rows, so both branches must set all four
         * views. The footer shows only the add-phone text.
         */
        private void setShowAddPhone(boolean showAddPhone) {
            addPhoneText.setVisibility(showAddPhone ? View.VISIBLE : View.GONE);
            unblockButton.setVisibility(showAddPhone ? View.GONE : View.VISIBLE);
            blockIcon.setVisibility(showAddPhone ? View.GONE : View.VISIBLE);
            nameView.setVisibility(showAddPhone ? View.GONE : View.VISIBLE);
        }

        void bind(final Contact contact) {

            if (contact == null) {//fixed footer item
                setShowAddPhone(true);
            } else {//content item
                setShowAddPhone(false);
                nameView.setText(getDisplayName(contact));

                unblockButton.setOnClickListener(view -> {
                    // The position is read at click time instead of being captured at bind time,
                    // because rows shift after a removal. NO_POSITION drops the click.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    Contact clickedContact = items.get(position);
                    boolean thirdParty = clickedContact.getSource().equals(Constants.thirdPartyLabel);

                    // With no person id and no third-party label there is nothing to send. An
                    // empty name makes the snackbar show the generic error text.
                    if (clickedContact.getPersonId().isEmpty() && !thirdParty) {
                        showSnackbar(view, "");
                    } else {
                        // The pid is the person id when present; otherwise the formatted
                        // display name, which the blocked-list sync fills, else the contact's
                        // first number (a number blocked from the call log before that sync).
                        String pid = !TextUtils.isEmpty(clickedContact.getPersonId()) ? clickedContact.getPersonId() : getDetailsDisplayName(clickedContact);
                        if (pid.isEmpty() && clickedContact.getDetails() != null && clickedContact.getDetails().phoneNumberList().size() > 0) {
                            pid = clickedContact.getDetails().phoneNumberList().get(0).valueText();
                        }
                        RestClient.deleteBlockedEntity(context, pid, thirdParty, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                final Realm realm = ModelManager.getInstance().realmFor(context);

                                // The needs-sync flag is changed inside a transaction on the realm
                                // obtained from realmFor. closeRealm below pairs with that call.
                                realm.beginTransaction();
                                clickedContact.setBlocked(false);
                                realm.commitTransaction();

                                // remove this contact from our blocked set
                                HashSet<String> blockedPhoneNumbers = new HashSet<>(BlockListHelper.getBlockedPhoneNumbers(context));
                                BlockListHelper.removeNumbersFromSet(clickedContact.getDetails(), blockedPhoneNumbers);
                                BlockListHelper.saveBlockedPhoneNumbers(context, blockedPhoneNumbers);

                                // Earlier removals may have shifted the row, so it is found again by
                                // identity (equals matches any two contacts with the same external id).
                                int index = 0;
                                while (index < items.size() && items.get(index) != clickedContact) index++;
                                if (index < items.size()) {
                                    items.remove(index);
                                    adapter.notifyItemRemoved(index);
                                }
                                showSnackbar(view, getDisplayName(clickedContact));

                                ModelManager.getInstance().closeRealm(context);

                                logDeleteResult(null);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showSnackbar(view, "");
                                logDeleteResult(error);
                            }});
                    }
                });
            }
        }


        /**
         * Fallback order: name, display name, formatted details display name, first phone number formatted,
         * then "UNKNOWN".
         */
        private String getDisplayName(Contact contact) {
            return !TextUtils.isEmpty(contact.getName()) ? contact.getName() :
                    !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName() :
                            !TextUtils.isEmpty(getDetailsDisplayName(contact)) ? getDetailsDisplayName(contact) :
                                    contact.getDetails() != null && contact.getDetails().phoneNumberList().size() > 0 ? PhoneFormatUtils.formatPhoneNumber(contact.getDetails().phoneNumberList().get(0).valueText()) : "UNKNOWN";
        }


        private void showSnackbar(View parentView, String name) {
            // Skipped when there is no context or the context is an AppCompatActivity that is finishing. Any
            // exception from the snackbar is logged and not rethrown.
            if (context == null || (context instanceof AppCompatActivity && ((AppCompatActivity) context).isFinishing())) {
                return;
            }

            if (parentView == null) {
                return;
            }

            try {
                Snackbar
                        .make(parentView, TextUtils.isEmpty(name) ? context.getString(R.string.web_view_error_text_one) : context.getString(R.string.unblocked_message,name), 2000)
                        .show();
            } catch (Exception ex) {
                Log.w("UnwantedCallsAdapter", ex);
            }
        }

        /**
         * Logs "unwanted_call_deleted" with success "true" or "false", plus the error text on
         * failure. Nothing is logged when analytics is null.
         */
        private void logDeleteResult(VolleyError error) {
            if (UnwantedCallsAdapter.this.analytics != null) {
                Bundle params = new Bundle();
                if (error != null) {
                    params.putString("success", String.valueOf(false));
                    params.putString("error", error.toString());
                } else {
                    params.putString("success", String.valueOf(true));
                }

                UnwantedCallsAdapter.this.analytics.logEvent("unwanted_call_deleted", params);
            }
        }
    }
}
