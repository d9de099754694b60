/*
 * Builds one update row from a server JSON object. fromJson stamps the caller-chosen local id
 * first, then copies server fields one at a time. A JSONException stops copying partway, and the
 * partly filled object is still returned. getDisplayCategory turns the stored category into
 * display text.
 */
package dalvovia.com.spokeomobile.data.model;

import android.util.Log;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm row. The named getters and setters delegate to the plain accessors below, which alone
 * touch the fields.
 */
@RealmClass(name = "UpdatesObject")
public class UpdateEntry extends RealmObject {
    /**
     * Local id chosen by the caller, for example the max-plus-one value from UpdatesDao; as the
     * primary key it must be unique in the realm.
     */
    @PrimaryKey
    private long updateId;
    /**
     * Server-side id, read from the JSON key id.
     */
    @RealmField("updateLogId")
    private long serverId;
    /**
     * Related contact id, stored under contactId. Rows made from user stats carry -1, which
     * UpdatesDao.deleteContactUpdates queries for; rows whose JSON has no cid keep 0.
     */
    @RealmField("contactId")
    private long cid;
    private int updateCount;
    private String name;
    @RealmField("dalvoviaProfileLink")
    private String link;
    @RealmField("dalvoviaProfileId")
    private String pid;
    private String content;
    private String category;

    /**
     * update_count is required. It is a string parsed with Integer.parseInt, and if the key is
     * missing, the JSONException skips every later field.
     */
    public static UpdateEntry fromJson(long id, JSONObject json) {
        UpdateEntry update = new UpdateEntry();

        try {
            update.setUpdateIdValue(id);
            update.setUpdateCountValue(Integer.parseInt(json.getString("update_count")));

            // Absent keys leave their field at the default: 0 for ids, null for strings. pid is
            // also skipped when the JSON holds null.
            if (json.has("id")) update.setServerIdValue(Long.parseLong(json.getString("id")));
            if (json.has("pid") && !json.isNull("pid")) update.setPid(json.getString("pid"));
            if (json.has("name")) update.setName(json.getString("name"));
            if (json.has("link")) update.setLink(json.getString("link"));
            // isNull is true both for a missing key and for a JSON null, so cid stays 0 in either
            // case; a present cid is a string parsed with Long.parseLong.
            if (!json.isNull("cid")) update.setCidValue(Long.parseLong(json.getString("cid")));

            // category is required inside update_item; if it is missing, content is never read.
            if (!json.isNull("update_item")) {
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

    public void setCategory(String category) {
        assignCategory(category);
    }

    /**
     * "locations" is shown as "address". Any other category has its underscores turned into
     * spaces, so "phone_numbers" gives "phone numbers", and a null category stays null.
     */
    public String getDisplayCategory() {
        if ("locations".equals(getCategory()))
            return "address";
        return getCategory() != null ? getCategory().replaceAll("_", " "): null;
    }

    public void setContent(String content) {
        assignContent(content);
    }

    public long getCidValue() {
        return getCid();
    }

    public void setName(String name) {
        assignName(name);
    }

    public String getContentText() {
        return getContent();
    }

    public void setPid(String pid) {
        assignPid(pid);
    }

    public String getNameText() {
        return getName();
    }

    public void setLink(String link) {
        assignLink(link);
    }

    public String getPidText() {
        return getPid();
    }

    // fromJson sets the pid only when the JSON carries a non-null one
    public boolean hasPid() {
        return getPidText() != null;
    }

    public int getUpdateCountValue() {
        return getUpdateCount();
    }

    public long getUpdateIdValue() {
        return getUpdateId();
    }

    public long getServerIdValue() {
        return getServerId();
    }

    public void setCidValue(long value) {
        setCid(value);
    }

    public void setUpdateIdValue(long value) {
        setUpdateId(value);
    }

    public void setServerIdValue(long serverId) {
        setServerId(serverId);
    }

    public void setUpdateCountValue(int updateCount) {
        setUpdateCount(updateCount);
    }

    public String getLink() {
        return link;
    }

    public void assignPid(String pid) {
        this.pid = pid;
    }

    public void assignName(String name) {
        this.name = name;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public String getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public void assignContent(String content) {
        this.content = content;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public void assignCategory(String category) {
        this.category = category;
    }

    public String getContent() {
        return content;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public String getCategory() {
        return category;
    }

    public void assignLink(String link) {
        this.link = link;
    }

    public long getServerId() {
        return serverId;
    }

    public long getUpdateId() {
        return updateId;
    }

}
