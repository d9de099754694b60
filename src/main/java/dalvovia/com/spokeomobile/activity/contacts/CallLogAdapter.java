package dalvovia.com.spokeomobile.activity.contacts;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.profile.TelemarketerComplaintActivity;
import dalvovia.com.spokeomobile.activity.settings.AddTelemarketersActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.Constants.FilterMode;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.util.StringPool;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/**
 * Adapter for the recent calls list. With NoFilter, position 0 is a header row and each call item
 * sits one position after its index in items. The filtered screens have no header. Example: 3
 * items under NoFilter give getItemCount() 4, and position 1 shows items.get(0).
 */
public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CountedContact> items;
    private ContactActionListener listener;
    private boolean isFreeUser;
    private Set<String> blockedNumbers;
    private FilterMode filterMode;
    private AnalyticsUtils analytics;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    /**
     * Static, so it is shared by every adapter instance. An entry is filled at a number's first
     * bind and reused for that number until clearCache(), so later changes to the contact's flags
     * do not reach the entry.
     */
    private static Map<String, CacheEntry> cache = new HashMap<>();

    /**
     * Drops all entries, so the next bind of each number rebuilds its entry from the stored
     * contact.
     */
    public static void clearCache() {
        cache.clear();
        cache = new HashMap<>();
    }

    public CallLogAdapter(ContactActionListener listener, Context context, List<CountedContact> items, SimpleDateFormat timeFormat, SimpleDateFormat dateFormat) {
        this.items = items;
        this.timeFormat = timeFormat;
        this.dateFormat = dateFormat;
        this.listener = listener;

        SettingsManager settings = new SettingsManager(context);
        isFreeUser = settings.getFlag(Constants.PrefKey.FreeUser);

        blockedNumbers = BlockListHelper.getBlockedPhoneNumbers(context);

        analytics = new AnalyticsUtils(context);

        // The filter mode comes only from the type of the hosting screen. Any other context gets
        // the full list with the header row.
        if (context instanceof AddUnwantedCallsActivity) {
            filterMode = FilterMode.FilterBlockedContacts;
        } else if (context instanceof AddTelemarketersActivity) {
            filterMode = FilterMode.FilterTelemarketers;
        } else {
            filterMode = FilterMode.NoFilter;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is the header; getItemViewType gives 0 only at position 0 under NoFilter.
        if (viewType == 0) {
            return new TopView(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recent_contact_top_view, parent, false));
        } else {
            return new ContactList(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recent_contact_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopView) {
            TopView topView = (TopView) holder;
            // The result is compared with PERMISSION_GRANTED on every bind, so a change to the
            // call log permission shows up the next time the header is bound.
            boolean callLogAllowed = ContextCompat.checkSelfPermission(topView.callsView.getContext(), Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED;
            topView.setCallsVisible(callLogAllowed);
        } else if (holder instanceof ContactList) {
            ContactList contactList = (ContactList) holder;
            contactList.bind(getItem(position));
        }
    }

    private CountedContact getItem(int position) {
        // Subtracts one only under NoFilter to skip the header. This must stay in step with
        // getItemCount and getItemViewType.
        return filterMode == FilterMode.NoFilter ? items.get(position - 1) : items.get(position);
    }

    /**
     * Replaces the list and reloads the blocked numbers. No change notification is sent here.
     */
    public void updateItems(List<CountedContact> items, Context context) {
        this.items = items;
        blockedNumbers = BlockListHelper.getBlockedPhoneNumbers(context);
    }

    @Override
    public int getItemCount() {
        return filterMode == FilterMode.NoFilter ? items.size() + 1 : items.size();
    }

    /**
     * Gives the time of day for today, "Yesterday" for the previous day of the same year, and the
     * date format otherwise.
     */
    private String formatDate(Date date) {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar yesterdayCalendar = Calendar.getInstance();
        yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
        Calendar someDayCalendar = Calendar.getInstance();
        someDayCalendar.setTime(date);
        if (someDayCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
            //date is within same calendar year
            if (someDayCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)) {
                //date is today
                return timeFormat.format(date);
            } else if (someDayCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)) {
                //date is yesterday
                return "Yesterday";
            } else {
                return dateFormat.format(date);
            }
        } else {
            return dateFormat.format(date);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && filterMode == FilterMode.NoFilter ? 0 : 1;
    }

    /**
     * Flags read from the contact once per number; see cache.
     */
    private final static class CacheEntry {
        String externalId;
        boolean isTelemarketer;
        boolean isHidden;
        boolean isBlocked;
    }

    /**
     * Header row. A click on the bound search button is reported as listener.onSearchClicked().
     */
    class TopView extends RecyclerView.ViewHolder implements View.OnClickListener {
        View callsView;

        private View itemView;

        TopView(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.itemView = itemView;
        }

        /**
         * INVISIBLE rather than GONE keeps the header's layout space when the calls section is
         * hidden.
         */
        void setCallsVisible(boolean visible) {
            callsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            itemView.setBackgroundResource(visible ? R.color.lighter_gray : R.color.white);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSearchClicked();
            }
        }
    }

    class ContactList extends RecyclerView.ViewHolder implements View.OnClickListener {
        ContactAvatarView avatarView;
        TextView nameView;
        TextView detailsView;
        ImageView contactArrow;

        private Context context;

        ContactList(View itemView) {
            super(itemView);
            context = itemView.getContext();
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        /**
         * Makes sure the call has a stored contact, builds or reuses the number's cache entry,
         * then picks the avatar, name, details and arrow.
         */
        void bind(CountedContact item) {
            CallLogEntry callLog = item.getContact();
            final String number = callLog.getNumber();
            Contact details = callLog.findContact();

            // early create contact if absent
            if (details == null) {
                // The placeholder contact has external id "-1" and this number as its primary
                // phone, so the steps below never see a null contact. The photo lookup below skips
                // id "-1".
                Realm realm = ModelManager.getInstance().realmFor(context);
                realm.beginTransaction();
                RealmList<LabeledValue> phones = new RealmList<>();
                phones.add(LabeledValue.createPrimary(number, callLog.getCallTypeString(), false));
                details = Contact.create(null, "-1", true, phones);
                callLog.addContact(details);
                callLog.linkContact(details);
                // The contact and its details object are saved together.
                List<RealmObject> rObjects = new ArrayList<>();
                rObjects.add(details);
                rObjects.add(details.getDetails());
                realm.commitTransaction();
                ModelManager.saveRealmObjects(rObjects, context, realm);
            }

            // cache entry keeps per-number contact info
            CacheEntry cacheEntry = cache.get(number);
            if (cacheEntry == null) {
                cacheEntry = new CacheEntry();
                // The external id is what later marks the contact as a telemarketer.
                cacheEntry.externalId = details.getExternalId();
                cacheEntry.isTelemarketer = details.isTelemarketer();
                cacheEntry.isHidden = details.isHidden();
                cacheEntry.isBlocked = details.isBlocked() || isInBlockedList(details);

                callLog.getDisplayName(isFreeUser);
                boolean hasName = !callLog.getDisplayName(isFreeUser).equals(PhoneFormatUtils.formatPhoneNumber(number));

                if (!details.getExternalId().equals("-1")
                        && !ContactsUtils.hasContactPhoto(ContactsUtils.contactUri(cacheEntry.externalId), context)) {
                    ContactsUtils.getPhotoUri(details);
                }

                // The lookup is skipped once the number is in StringPool. Its result goes into the
                // cache entry at once. Marking the contact and switching the avatar run after this
                // bind on the main thread, the avatar only while this row still shows the number.
                if (!cacheEntry.isTelemarketer && !StringPool.contains(number)) {
                    boolean isPossibleTelemarketer = ModelManager.isNumberInBlockList(number, null, context);
                    String externalId = cacheEntry.externalId;

                    cacheEntry.isTelemarketer = isPossibleTelemarketer;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        StringPool.register(number);
                        if (isPossibleTelemarketer) {
                            ModelManager.setContactTelemarketer(externalId, true, context);
                            if (getAdapterPosition() != RecyclerView.NO_POSITION
                                    && number.equals(getItem(getAdapterPosition()).getContact().getNumber())) {
                                avatarView.showTelemarketerAvatar();
                            }
                        }
                    });
                }
                cache.put(number, cacheEntry);
            }

            // The telemarketer avatar needs both flags. Otherwise a real name gives the contact
            // avatar, and a name that is empty or matches a phone pattern falls back to the
            // unwanted or call type avatars.
            if (cacheEntry.isTelemarketer && cacheEntry.isHidden) {
                avatarView.showTelemarketerAvatar();
            } else {
                String name = TextUtils.isEmpty(details.getName()) ? details.getDisplayName() : details.getName();
                if (!TextUtils.isEmpty(name) && !Patterns.PHONE.matcher(name).matches()) {
                    avatarView.setContact(details);
                } else {
                    // call log item
                    if (cacheEntry.isBlocked) {
                        avatarView.showUnwantedAvatar();
                    } else {
                        // no details
                        int callType = Integer.parseInt(callLog.getCallTypeString());
                        // The call type string must parse as an integer, or this throws
                        // NumberFormatException. Codes 2, 3 and 6 have their own avatars; every
                        // other value shows the incoming avatar.
                        switch (callType) {
                            case CallLog.Calls.OUTGOING_TYPE:
                                avatarView.showOutgoingAvatar();
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                avatarView.showMissedAvatar();
                                break;
                            case CallLog.Calls.BLOCKED_TYPE:
                                avatarView.showUnwantedAvatar();
                                break;
                            default:
                                avatarView.showIncomingAvatar();
                                break;
                        }
                    }
                }
            }

            nameView.setText(callLog.getDisplayName(isFreeUser));
            detailsView.setText(buildDetailsText(callLog));

            // The arrow shows only on the full list.
            contactArrow.setVisibility(filterMode != FilterMode.NoFilter ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // With a listener, a click is reported as action 1 and nothing more. The block and
            // telemarketer flows run only when no listener is set.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onContactAction(1, "", "", getItem(getAdapterPosition()).getContact());
            } else if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                CallLogEntry callLog = getItem(getAdapterPosition()).getContact();
                // An empty number shows the generic error snackbar instead of starting a flow.
                if (TextUtils.isEmpty(callLog.getNumber())) {
                    showSnackbar(v, "");
                } else {
                    // NoFilter has no case, so a click there without a listener does nothing.
                    switch (filterMode) {
                        case FilterBlockedContacts:
                            blockContact(v, callLog);
                            break;
                        case FilterTelemarketers:
                            showTelemarketerDialog(v, callLog);
                            break;
                    }
                }
            }
        }

        /**
         * The contact is flagged and the row removed before the dialog appears, so Cancel does not
         * undo them.
         */
        private void showTelemarketerDialog(View v, CallLogEntry callLog) {
            addToBlockedList(callLog, getAdapterPosition());

            new AlertDialog.Builder(v.getContext())
                    .setMessage(v.getContext().getString(R.string.add_telemarketer_message, callLog.getDisplayName(isFreeUser)))
                    .setCancelable(false)
                    .setPositiveButton(v.getContext().getString(R.string.submit_complaint_str), (dialog, id) -> {
                        // The complaint screen opens only from an AppCompatActivity that is not
                        // finishing.
                        if (v.getContext() instanceof AppCompatActivity) {
                            AppCompatActivity activity = (AppCompatActivity) v.getContext();
                            if (!activity.isFinishing()) {
                                Intent intent = new Intent(activity, TelemarketerComplaintActivity.class);
                                intent.putExtra("phone_number", callLog.getNumber());
                                activity.startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(v.getContext().getString(R.string.cancel), null)
                    .show();
        }

        /**
         * False when the contact has no details or the blocked set is empty.
         */
        private boolean isInBlockedList(Contact item) {
            return item.getDetails() != null
                    && blockedNumbers.size() != 0
                    && BlockListHelper.hasBlockedPhoneNumber(item.getDetails(), blockedNumbers);
        }

        /**
         * Sends the contact's person id when present, else the call's number. isEmailNeeded is true
         * exactly when the person id is empty.
         */
        private void blockContact(View v, CallLogEntry callLog) {
            Contact contact = callLog.findContact();
            boolean isEmailNeeded = contact.getPersonId().isEmpty();

            RestClient.createBlockedEntity(context,
                    TextUtils.isEmpty(contact.getPersonId()) ? callLog.getNumber() : contact.getPersonId(),
                    isEmailNeeded, response -> {
                        Realm realm = ModelManager.getInstance().realmFor(context);
                        realm.beginTransaction();
                        contact.setBlocked(true);
                        contact.setSource(isEmailNeeded ? Constants.thirdPartyLabel : "");
                        realm.commitTransaction();

                        // Works on a copy of the saved set, then saves the whole set back.
                        Set<String> numbers = new HashSet<>(BlockListHelper.getBlockedPhoneNumbers(context));
                        if (isEmailNeeded) {
                            // also add the call log number to the blocked list
                            numbers.add(callLog.getNumber());
                        } else {
                            BlockListHelper.addNumbersToSet(contact.getDetails(), numbers);
                        }
                        BlockListHelper.saveBlockedPhoneNumbers(context, numbers);

                        // notify data changed; the row is found again, as other removals may
                        // have shifted it while the request was running
                        int index = 0;
                        while (index < items.size() && items.get(index).getContact() != callLog) index++;
                        if (index < items.size()) {
                            items.remove(index);
                            notifyItemRemoved(index);
                        }
                        showSnackbar(v, callLog.getDisplayName(isFreeUser));
                        ModelManager.getInstance().closeRealm(context);
                        trackBlockResult(null);
                    }, error -> {
                        // On failure only a generic snackbar and the tracking event happen. The
                        // contact and the list stay as they were.
                        showSnackbar(v, "");
                        trackBlockResult(error);
                    });
        }

        private void showSnackbar(View v, String message) {
            // Nothing is shown without a context or view, or while the activity is finishing.
            // Exceptions from showing are logged, not rethrown.
            if (context != null && (!(context instanceof AppCompatActivity) || !((AppCompatActivity) context).isFinishing()) && v != null) {
                try {
                    // An empty message selects the generic error text; otherwise the blocked
                    // message names the caller. The duration is given as 2000 ms.
                    Snackbar.make(v, TextUtils.isEmpty(message)
                            ? context.getString(R.string.web_view_error_text_one)
                            : context.getString(R.string.blocked_message, message), 2000).show();
                } catch (Exception any) {
                    Log.w("CallLogAdapter", any);
                }
            }
        }

        /**
         * Sets the contact's enabled flag, which the row reads as telemarketer, and adds the
         * number to the saved telemarketer numbers, then drops the row at position if it is still
         * in range.
         */
        private void addToBlockedList(CallLogEntry callLog, int position) {
            Realm realm = ModelManager.getInstance().realmFor(context);
            realm.beginTransaction();
            callLog.findContact().setTelemarketer(true);
            realm.commitTransaction();

            Set<String> numbers = new HashSet<>(BlockListHelper.getTelemarketerPhoneNumbers(context));
            numbers.add(callLog.getNumber());
            BlockListHelper.saveTelemarketerPhoneNumbers(context, numbers);

            if (position < items.size()) items.remove(position);
            notifyItemRemoved(position);
            ModelManager.getInstance().closeRealm(context);
        }

        /**
         * The event name follows the filter mode, and NoFilter logs nothing. "success" is always
         * sent; "error" is sent only on failure.
         */
        private void trackBlockResult(VolleyError error) {
            if (analytics != null) {
                Bundle parameters = new Bundle();
                if (error != null) {
                    parameters.putString("success", String.valueOf(false));
                    parameters.putString("error", error.toString());
                } else {
                    parameters.putString("success", String.valueOf(true));
                }
                switch (filterMode) {
                    case FilterBlockedContacts:
                        analytics.logEvent("unwanted_call_added", parameters);
                        break;
                    case FilterTelemarketers:
                        analytics.logEvent("telemarketer_added", parameters);
                        break;
                }
            }
        }

        /**
         * The date string must be epoch milliseconds in decimal, or parsing throws. After the date
         * comes a bullet with either the possible-telemarketer badge or, when the contact matches,
         * the matches label.
         */
        private String buildDetailsText(CallLogEntry callLog) {
            StringBuilder builder = new StringBuilder();
            Contact details = callLog.findContact();
            builder.append(formatDate(new Date(Long.parseLong(callLog.getDate()))));
            if (details.isTelemarketer()) {
                builder.append(" \u2022 ").append(detailsView.getContext().getString(R.string.badge_possible_telemarketer));
            } else {
                // This is the same match rule the phone book rows use: a click count above zero or
                // a non-empty person id.
                boolean hasMatch = details.getClickCount() > 0 || !TextUtils.isEmpty(details.getPersonId());
                if (hasMatch) {
                    builder.append(" \u2022 ").append(detailsView.getContext().getString(R.string.contacts_item_matches));
                }
            }
            return builder.toString();
        }
    }
}
