/*
 * Feeds an autocomplete dropdown of at most five suggestions. It draws them from a locally loaded
 * pool and, when the typed text has at least two space-separated words and fewer than five local
 * matches, from one of two network lookups. The Filter's performFiltering calls search, which
 * matches local items by their id, fires a request, waits 500 ms and returns a sorted copy;
 * publishResults then swaps that copy into suggestions and notifies the listener. The query field,
 * set during filtering, is read by getView to style the matched characters. getCount, getItem and
 * getFirstItem all read suggestions, so they reflect only the last published result.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.CallLog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.SuggestionItem;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

public class SearchSuggestionAdapter extends ArrayAdapter<SuggestionItem> implements Filterable {

    private OnResultsPublishedListener resultsListener;
    /**
     * Currently displayed results. This is null until the first publish; after that it is a list,
     * possibly empty.
     */
    private ArrayList<SuggestionItem> suggestions;
    /**
     * Full local pool that search scans. It is assigned once in the constructor and only read
     * afterwards.
     */
    private ArrayList<SuggestionItem> allItems;
    /**
     * Last non-null constraint seen by performFiltering, used by getView for highlighting; a later
     * null constraint leaves it unchanged.
     */
    private String query;

    /**
     * Kept for the network requests that search issues.
     */
    private Context context;

    SearchSuggestionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        allItems = ModelManager.getSuggestions(context);
    }

    @Override
    public int getCount() {
        // Zero before any results are published, so the dropdown shows nothing until the first
        // filter pass completes.
        return suggestions != null ? suggestions.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    results.values = search(constraint);
                    if (results.values != null) {
                        results.count = ((ArrayList<SuggestionItem>) results.values).size();
                    }
                    query = constraint.toString();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With a count above zero, the new list replaces suggestions and the view is told
                // to redraw. Otherwise suggestions becomes an empty list, so getCount drops to 0.
                // The listener is called in both cases.
                if (results != null && results.count > 0) {
                    try {
                        suggestions = (ArrayList<SuggestionItem>) results.values;
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.w("DalvoviaSearchAdapter", e);
                    }
                } else {
                    suggestions = new ArrayList<SuggestionItem>();
                }
                if (resultsListener != null) {
                    resultsListener.onSuggestionsChanged();
                }
                Log.i("DalvoviaSearchAdapter", "Result publish called for : " + constraint);
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(parent.getContext());
            // Inflated only when no recycled view is passed in. A recycled row keeps the avatar
            // and drawable state of its last binding, which is why every branch below sets both.
            v = vi.inflate(R.layout.dalvovia_suggestion_item, parent, false);
        }

        SuggestionItem suggestion = getItem(position);

        if (suggestion != null) {
            // The text is trimmed and lowercased, so the row shows it in lower case, and positions
            // found for the lowercased query index into this same string.
            String text = suggestion.getText().trim().toLowerCase();

            SpannableString sb = new SpannableString(text);
            if (!TextUtils.isEmpty(query)) {
                List<Integer> positions = PhoneFormatUtils.findMatchPositions(query.toLowerCase(),
                        text);
                // Each returned index styles exactly one character, so a match of n characters is
                // fully highlighted only when n positions come back.
                for (Integer matchPosition : positions) {
                    sb.setSpan(new ForegroundColorSpan(v.getContext().getResources().getColor(R.color.new_gray_500)), matchPosition, matchPosition + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), matchPosition, matchPosition + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            TextView primaryText = v.findViewById(R.id.primary_text);
            ContactAvatarView avatarView = v.findViewById(R.id.contacts_suggest_avatar);
            primaryText.setText(sb);
            // The item id picks the row style. Id 1 shows the source contact's avatar, id 5 shows
            // a call-direction avatar from the item's call log, and any other id hides the avatar
            // and puts a search icon to the left of the text.
            switch (suggestion.getId()) {
                case 1:
                    avatarView.setVisibility(View.VISIBLE);
                    avatarView.setContact(suggestion.getSource());
                    primaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    break;
                case 5:
                    avatarView.setVisibility(View.VISIBLE);
                    primaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // The category's call type string must parse as an int, or NumberFormatException is
                    // thrown. 2, 3 and 6 select outgoing, missed and unwanted; anything else shows
                    // incoming.
                    int type = Integer.parseInt(suggestion.getCallLog().getCallTypeString());
                    switch (type) {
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
                    }
                    Contact contact = suggestion.getCallLog().findContact();
                    // A blocked contact overrides the avatar chosen above with the
                    // unwanted one.
                    if (contact != null && contact.isBlocked()) {
                        avatarView.showUnwantedAvatar();
                    }
                    break;
                default:
                    avatarView.setVisibility(View.GONE);
                    primaryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contacts_search_icon_ash, 0, 0, 0);
            }
        }
        return v;
    }

    @Override
    public SuggestionItem getItem(int position) {
        return suggestions.get(position);
    }

    public void setResultsListener(OnResultsPublishedListener listener) {
        resultsListener = listener;
    }

    /**
     * Returns a new SuggestionItem with empty text when nothing has been published or the last
     * result was empty, so callers get a non-null item either way.
     */
    public SuggestionItem getFirstItem() {
        SuggestionItem firstItem = new SuggestionItem("");
        return suggestions != null && suggestions.size() > 0 ? getItem(0) : firstItem;
    }

    private ArrayList<SuggestionItem> search(CharSequence searchName) {
        // The input is trimmed first. When it is empty the local scan is skipped, and its split
        // gives one token, so search returns an empty list at once.
        String input = searchName.toString().trim();
        ArrayList<SuggestionItem> list = new ArrayList<>();
        if (!TextUtils.isEmpty(input) && allItems != null) {
            for (int i = 0; i < allItems.size(); i++) {
                SuggestionItem item = allItems.get(i);
                boolean matching;
                // Id 1 matches on the item text or on the source contact's primary phone number,
                // id 5 matches on its text with all spaces removed, and other ids match on the
                // text alone.
                switch (item.getId()) {
                    case 1:
                        matching = PhoneFormatUtils.containsIgnoringFormatting(input, item.getText());
                        if (!matching) {
                            matching = PhoneFormatUtils.containsIgnoringFormatting(input, item.getSource().getPrimaryPhoneNumber());
                        }
                        break;
                    case 5:
                        matching = PhoneFormatUtils.containsIgnoringFormatting(input, item.getText().replace(" ", ""));
                        break;
                    default:
                        matching = PhoneFormatUtils.containsIgnoringFormatting(input, item.getText());
                }
                if (matching) {
                    list.add(item);
                }
                // Checked after every item, so the scan stops as soon as five matches are
                // collected.
                if (isLimitReached(list)) {
                    break;
                }
            }
        }
        //Add network suggestions when there are fewer than five local matches
        if (list.size() < 5) {

            // Network suggestions need at least two space-separated words. For example, "pizza"
            // returns the local list at once, unsorted and without the wait, while "12 main" goes
            // on.
            final String[] split = input.split(" ");

            if (split.length < 2) {
                return list;
            }

            //Check either Place search or general search suggestion
            if (TextUtils.isDigitsOnly(split[0])) {
                // Reached when the first word is all digits, as in "12 main". Each place
                // prediction becomes an id 3 item, with every "USA" removed from its description.
                RestClient.searchPlaces(input, context, (response) -> {
                    if (response != null) synchronized (list) {
                        try {
                            JSONArray predictions = response.optJSONArray("predictions");
                            if (predictions != null) {
                                for (int i = 0; i < predictions.length(); i++) {
                                    JSONObject suggestion = predictions.getJSONObject(i);
                                    list.add(new SuggestionItem(3, suggestion.getString("description").replace("USA", "")));
                                    // Network items are appended after the local matches and stop
                                    // once the list holds five; with three local matches, at most
                                    // two predictions are added.
                                    if (isLimitReached(list)) {
                                        break;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // A malformed entry ends the loop, and the items added before it stay
                            // in the list.
                            e.printStackTrace();
                        }
                    }
                }, error -> Log.e("DalvoviaSearchAdapter", error.toString()));
            } else {
                // Any other first word, as in "pizza hut", asks for general suggestions; each
                // entry's "query" string becomes an id 2 item.
                RestClient.getSearchSuggestions(input, context, (response -> {
                    if (response != null) synchronized (list) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject suggestion = response.getJSONObject(i);
                                list.add(new SuggestionItem(2, suggestion.getString("query")));
                                if (isLimitReached(list)) {
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }), error -> Log.e("DalvoviaSearchAdapter", error.toString()));
            }
        }
        try {
            // Gives the asynchronous request up to 500 ms to add its items before the list is
            // sorted and returned. The wait also happens when five local matches meant no request
            // was made.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // This uses SuggestionItem's natural ordering. The answers come on the main thread, so
        // the list is sorted and copied under its lock; an answer that comes later is dropped.
        synchronized (list) {
            Collections.sort(list);
            return new ArrayList<>(list);
        }
    }

    private boolean isLimitReached(ArrayList<SuggestionItem> list) {
        // The limit of five is shared by the local scan and both network callbacks, and each of
        // them checks it after every single add.
        return list.size() == 5;
    }

    /**
     * Called after each publish, whether or not any results were found.
     */
    public interface OnResultsPublishedListener {
        void onSuggestionsChanged();
    }
}
