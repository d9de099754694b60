/*
 * Parses one person object from a caller-id response into a display name, location strings and
 * profile picture URLs, which the call screen reads through the getters. Absent or null keys give
 * an empty name or list. A JSONException is only logged, so any field not yet reached keeps its
 * default, for example null when "locations" is not an array.
 */
package dalvovia.com.spokeomobile.service.incomingcall;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallModel {
    private ArrayList<String> locations;
    private String displayName;
    private ArrayList<String> profilePics;

    IncomingCallModel(JSONObject data) {
        try {

            locations = new ArrayList<>();
            if (!data.isNull("locations")) {
                JSONArray locationNames = data.getJSONArray("locations");
                for (int i = 0; i < locationNames.length(); ++i) {
                    // An index with no value falls back to an empty string rather than being
                    // skipped, so list positions match the JSON array.
                    locations.add(locationNames.optString(i, ""));
                }
            }
            // An empty name tells the call screen to show the formatted number instead.
            displayName = (!data.isNull("display_name")) ? data.getString("display_name") : "";
            // The flag is read but its value is not used
            if (!data.isNull("is_telemarketer")) {
                data.getBoolean("is_telemarketer");
            }

            profilePics = new ArrayList<>();
            if(!data.isNull("profile_pics")) {
                JSONArray pics = data.getJSONArray("profile_pics");
                for (int i = 0; i < pics.length(); ++i) {
                    profilePics.add(pics.optString(i, ""));
                }
            }
        } catch (JSONException e) {
            Log.e("IncomingCallModel", e.getMessage());
        }
    }


    public String getDisplayName() {
        return displayName;
    }


    ArrayList<String> getLocations() {
        return locations;
    }


    ArrayList<String> getProfilePics() {
        return profilePics;
    }


}
