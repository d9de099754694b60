/*
 * Converts JSON into Java structures: a TreeMap of string values ordered by numeric key, and an
 * array lookup that returns null instead of throwing.
 */
package dalvovia.com.spokeomobile.util;

import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static TreeMap<String, String> toSortedMap(JSONObject json) throws JSONException {
        if (json == null)
            return null;
        TreeMap<String, String> result = new TreeMap<String, String>(new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                // Keys are compared as integers, so "1", "2", "10" sort in that order rather than
                // as text ("1", "10", "2"). Any non-numeric key throws NumberFormatException when
                // it is inserted.
                if (Integer.parseInt(lhs) > Integer.parseInt(rhs))
                    return 1;
                else if (Integer.parseInt(lhs) < Integer.parseInt(rhs))
                    return -1;
                else
                    return 0;
            }
        });
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Every value must be a JSON string; numbers, nested objects or JSON null make this
            // cast throw ClassCastException.
            String value = (String) json.get(key);
            result.put(key, value);
        }
        return result;
    }

    /**
     * Used to get the JSON Array for the specified key.
     */
    public static JSONArray getJsonArray(String key, JSONObject jsonObject) {
        JSONArray jsonArray = null;
        try {
            // Returns null when the key is absent or its value is not an array; a null jsonObject
            // throws NullPointerException here.
            if (jsonObject.has(key)) {
                jsonArray = jsonObject.getJSONArray(key);
            }
        } catch (JSONException e) {
            Log.d("JSONUtils", "Error getting JSON Array: => " + e.getMessage());
        }
        return jsonArray;
    }
}
