package dalvovia.com.spokeomobile.data.model;

import android.util.Log;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm row. The named getters and setters delegate to the short interface methods below, which
 * alone touch the fields. g is overloaded: g(long) sets updateId and g(String) sets category.
 * h(long) sets serverId, while h() returns content.
 */
@RealmClass(name = "UpdatesObject")
public class UpdateEntry extends RealmObject {
    @PrimaryKey
    private long updateId;
    @RealmField("updateLogId")
    private long serverId;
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
     * The id is set first, so it survives a later JSONException. update_count is required: if it
     * is missing, parsing stops there, and if it is non-numeric, a NumberFormatException escapes
     * the catch.
     */
    public static UpdateEntry fromJson(long id, JSONObject json) {
        UpdateEntry update = new UpdateEntry();

        try {
            update.setUpdateIdValue(id);
            update.setUpdateCountValue(Integer.parseInt(json.getString("update_count")));

            if (json.has("id")) update.setServerIdValue(Long.parseLong(json.getString("id")));
            if (json.has("pid") && !json.isNull("pid")) update.setPid(json.getString("pid"));
            if (json.has("name")) update.setName(json.getString("name"));
            if (json.has("link")) update.setLink(json.getString("link"));
            // isNull is true for a missing key as well as a JSON null, so cid stays 0 in both
            // cases.
            if (!json.isNull("cid")) update.setCidValue(Long.parseLong(json.getString("cid")));

            // An update_item that is present but not an object throws, which ends parsing with
            // category unset.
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
        g(category);
    }

    /**
     * "locations" shows as "address". Other categories have underscores turned into spaces, so
     * "phone_numbers" becomes "phone numbers". A null category stays null.
     */
    public String getDisplayCategory() {
        if ("locations".equals(k()))
            return "address";
        return k() != null ? k().replaceAll("_", " "): null;
    }

    public void setContent(String content) {
        d(content);
    }

    public long getCidValue() {
        return b();
    }

    public void setName(String name) {
        C(name);
    }

    public String getContentText() {
        return h();
    }

    public void setPid(String pid) {
        B(pid);
    }

    public String getNameText() {
        return G0();
    }

    public void setLink(String link) {
        p(link);
    }

    public String getPidText() {
        return F();
    }

    // fromJson sets the pid only when the JSON carries a non-null one
    public boolean hasPid() {
        return getPidText() != null;
    }

    public int getUpdateCountValue() {
        return E();
    }

    public long getUpdateIdValue() {
        return r0();
    }

    public long getServerIdValue() {
        return p0();
    }

    public void setCidValue(long value) {
        c(value);
    }

    public void setUpdateIdValue(long value) {
        g(value);
    }

    public void setServerIdValue(long updateId) {
        h(updateId);
    }

    public void setUpdateCountValue(int updateCount) {
        i(updateCount);
    }

    public String A0() {
        return link;
    }

    public void B(String str) {
        pid = str;
    }

    public void C(String str) {
        name = str;
    }

    public int E() {
        return updateCount;
    }

    public String F() {
        return pid;
    }

    public String G0() {
        return name;
    }

    public long b() {
        return cid;
    }

    public void c(long l) {
        cid = l;
    }

    public void d(String str) {
        content = str;
    }

    public void g(long l) {
        updateId = l;
    }

    public void g(String str) {
        category = str;
    }

    public String h() {
        return content;
    }

    public void h(long l) {
        serverId = l;
    }

    public void i(int i) {
        updateCount = i;
    }

    public String k() {
        return category;
    }

    public void p(String str) {
        link = str;
    }

    public long p0() {
        return serverId;
    }

    public long r0() {
        return updateId;
    }

}
