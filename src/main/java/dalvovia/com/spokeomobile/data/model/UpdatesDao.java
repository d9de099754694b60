/*
 * Reads, writes and deletes UpdateEntry rows in Realm. Writers pick local ids by taking the
 * current maximum updateId and counting up from it. They then insert in a transaction of their
 * own, first committing any transaction the caller left open. recordUserStats turns nonzero
 * DailyUsage counters into updates tagged with cid -1, and deleteContactUpdates later removes rows
 * with that cid.
 */
package dalvovia.com.spokeomobile.data.model;

import android.content.Context;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesDao {
    /**
     * Writes up to four updates, one per nonzero counter, in the order telemarketer, unwanted,
     * contacts, unknown, so their ids ascend in that order. Each one is saved in its own
     * transaction.
     */
    public static void recordUserStats(Realm realm, DailyUsage dailyUsage) {
        UpdatesDao.recordCategoryCount(dailyUsage.getBlockedTelemarketers(), "telemarketer", realm);
        UpdatesDao.recordCategoryCount(dailyUsage.getBlockedUnwantedCalls(), "unwanted", realm);
        UpdatesDao.recordCategoryCount(dailyUsage.getNewContacts(), "contacts", realm);
        UpdatesDao.recordCategoryCount(dailyUsage.getUnknownCalls(), "unknown", realm);
    }

    /**
     * Sorting by updateId descending puts the highest, most recently assigned local id first.
     */
    public static RealmResults<UpdateEntry> queryUpdates(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.resolveRealm(context, threadRealm);
        RealmQuery<UpdateEntry> query = resultRealm.where(UpdateEntry.class);
        query.sort("updateId", Sort.DESCENDING);
        return query.findAll();
    }

    private static void recordCategoryCount(long count, String category, Realm realm) {
        // A zero or negative count writes no update.
        if (count <= 0) {
            return;
        }

        JSONObject itemWrapper;
        JSONObject item;

        itemWrapper = new JSONObject();
        item = new JSONObject();

        try {
            // Values go in as strings because UpdateEntry.fromJson parses update_count and cid
            // from strings; a count of 3 becomes "3".
            itemWrapper.put("update_count", "" + count);
            item.put("category", category);

            itemWrapper.put("update_item", item);
            itemWrapper.put("cid", "-1");
        } catch (JSONException exc) {
            Log.d("UpdatesDAO", "createUpdatesFromUserStats JSONException when creating action update for " +
                    category + ": " + exc);
        }

        saveUpdate(itemWrapper, realm);
    }

    public static void deleteContactUpdates(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.refreshRealm(context, threadRealm);
        RealmQuery<UpdateEntry> query = resultRealm.where(UpdateEntry.class);
        // Matches the cid field, stored as contactId; -1 is the value recordCategoryCount writes.
        query.equalTo("contactId", -1);

        RealmResults<UpdateEntry> entries;
        entries = query.findAll();

        List<RealmObject> items = new ArrayList<>();
        items.addAll(entries);

        ModelManager.deleteRealmObjects(items, context, resultRealm);
    }

    public static void deleteUpdateById(Context context, Realm realm, long id) {
        Realm resultRealm;

        resultRealm = ModelManager.refreshRealm(context, realm);
        RealmQuery<UpdateEntry> query = resultRealm.where(UpdateEntry.class);
        query.equalTo("updateId", id);

        UpdateEntry entry;
        List<RealmObject> items;

        // findFirst returns null when no row has this id.
        entry = query.findFirst();

        items = new ArrayList<>();
        items.add(entry);

        ModelManager.deleteRealmObjects(items, context, resultRealm);
    }

    public static UpdateEntry saveUpdate(JSONObject jsonObject, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = threadRealm;

        RealmQuery<UpdateEntry> query = resultRealm.where(UpdateEntry.class);
        Number maxId;
        long nextId;
        UpdateEntry object;

        maxId = query.max("updateId");
        // An empty table gives id 1; otherwise the id is the max plus one, so a max of 7 gives 8.
        // The id is read before the transaction begins.
        nextId = maxId == null ? 1: maxId.longValue() + 1;

        object = UpdateEntry.fromJson(nextId, jsonObject);

        // An open transaction is committed first because Realm does not allow beginTransaction to
        // nest inside one.
        if (resultRealm.isInTransaction()) {
            resultRealm.commitTransaction();
        }

        resultRealm.beginTransaction();
        resultRealm.insert(object);
        resultRealm.commitTransaction();

        return object;
    }

    public static void saveUpdates(JSONArray array, Realm realm) {
        List<UpdateEntry> entries;
        Number maxId;
        RealmQuery<UpdateEntry> query;
        long curId;
        JSONObject object;

        entries = new ArrayList<>();

        query = realm.where(UpdateEntry.class);

        maxId = query.max("updateId");

        // Ids follow position from max+1 upward, so a max of 10 and three objects give 11, 12 and
        // 13; with no rows yet, ids start at 1. An element that fails to parse is skipped but
        // still uses up its id.
        for (int i = 1; i <= array.length(); i++) {
            try {
                object = (JSONObject) array.get(i - 1);
                curId = i;

                if (maxId != null) {
                    curId += maxId.longValue();
                }

                entries.add(UpdateEntry.fromJson(curId, object));
            } catch (JSONException exc) {
                Log.d("UpdatesDAO", "UpdatesFragment requestResponse JSON error: " + exc);
            }
        }

        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }

        realm.beginTransaction();
        // All parsed entries go in one insert; an empty array still opens and commits a
        // transaction.
        realm.insert(entries);
        realm.commitTransaction();
    }
}
