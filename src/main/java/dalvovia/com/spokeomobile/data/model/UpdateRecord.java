/*
 * Plain, non-persisted holder for one update parsed from JSON, shown through toDisplayString.
 * fromJson reads keys in a fixed order with strict getters, so the first missing or mistyped key
 * ends parsing and leaves the remaining fields at their defaults.
 */
package dalvovia.com.spokeomobile.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRecord {
    private int updateCount;
    private int cid;
    private String name;
    private String link;
    private String category;
    private String content;

    public static UpdateRecord fromJson(JSONObject json) {
        Log.d("UpdatesObject", "#createUpdate constructor");
        UpdateRecord update = new UpdateRecord();

        try {
            update.setUpdateCount(json.getInt("update_count"));
            update.setCid(json.getInt("cid"));
            update.setPid(json.getString("pid"));
            update.setName(json.getString("name"));
            update.setLink(json.getString("link"));

            // JSONObject.NULL equals null in org.json, so update_item is skipped when it holds a
            // JSON null as well as when it is absent.
            if (json.has("update_item") && !json.get("update_item").equals(null)) {
                JSONObject updateItem = json.getJSONObject("update_item");
                update.setCategory(updateItem.getString("category"));
                if (updateItem.has("content")) {
                    update.setContent(updateItem.getString("content"));
                }
            }

        } catch (JSONException exc) {
            Log.d("UpdatesObject", "constructor has JSONException: " + exc);
        }

        return update;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setPid(String pid) {}

    /**
     * Only an update count of exactly 1 produces text; any other count gives "{}". content and
     * category are pasted in as they are, so content 5 and category calls give {'data':5,
     * 'category': calls}.
     */
    public String toDisplayString() {
        String jsonStr = "{}";

        if (getUpdateCount() == 1) {
            jsonStr = "{" + "\'data\':" + content + ", \'category\': " + category + "}";
            }
        return jsonStr;
    }

    /**
     * Only a positive cid counts; 0, which a failed parse leaves behind, and -1 both return false.
     */
    public boolean hasCid() {
        return cid > 0;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }
}
