/*
 * Reads an age and a list of locations from JSON and joins them into a two-line display string.
 */
package dalvovia.com.spokeomobile.data.account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonSummary {
    public final String age;
    public final List<String> locations;

    public PersonSummary(JSONObject json) {
        String fullName = "";
        if (!json.isNull("full_name")) {
            fullName = json.optString("full_name");
        }
        // isNull is also true for an absent key, so a missing or null age stays null rather than
        // becoming text.
        age = json.isNull("age") ? null : json.optString("age");
        locations = new ArrayList<>();
        // A missing locations array leaves the list empty.
        JSONArray locationsJson = json.optJSONArray("locations");
        if (locationsJson != null) {
            for (int i = 0; i < locationsJson.length(); i++) {
                locations.add(locationsJson.optString(i));
            }
        }

    }

    public String toDisplayString() {
        StringBuilder string = new StringBuilder();
        if (age != null) {
            string.append(age);
            if (locations.size() > 0)
                string.append(", ");
        }
        // The first location ends its line, and later ones are comma-separated. Age "40" with
        // locations A, B, C gives "40, A\nB, C"; a single location leaves a trailing newline.
        for (int i = 0; i < locations.size(); i++) {
            string.append((locations.get(i)));
            if (i == 0) {
                string.append("\n");
            } else if (i < locations.size() - 1) {
                string.append(", ");
            }
        }
        // Returns null instead of an empty string when there is neither an age nor any location.
        return ((string.length() > 0) ? string.toString() : null);
    }
}
