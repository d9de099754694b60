/*
 * Manages DailyUsage rows; the row whose expired flag is false is the current one.
 * getOrCreateStats finds or creates that row, and the increment methods bump one counter on it and
 * write it back. expireAndRenewStats marks it expired and adds a new row in the same transaction.
 * insertExpiryMarker adds a row whose last reset lies seven days in the past, and countStats
 * counts every row, expired ones included.
 */
package dalvovia.com.spokeomobile.data.model;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Date;

public class UserStatsDao {
    public static void insertExpiryMarker(Context context, Realm threadRealm) {
        Realm targetRealm;
        Date expiryDate;

        targetRealm = ModelManager.refreshRealm(context, threadRealm);
        // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, or seven days, which still fits in an int.
        expiryDate = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7);

        targetRealm.beginTransaction();

        DailyUsage usage;

        usage = new DailyUsage();
        usage.setLastReset(expiryDate);

        targetRealm.insert(usage);
        targetRealm.commitTransaction();
    }

    /**
     * Returns the first row whose expired flag is false. When there is none, a new row is created
     * and returned, inside the caller's transaction or one opened here.
     */
    public static DailyUsage getOrCreateStats(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.resolveRealm(context, threadRealm);
        RealmQuery<DailyUsage> query = resultRealm.where(DailyUsage.class);
        query.equalTo("expired", false);

        DailyUsage stats;

        stats = query.findFirst();

        if (stats == null) {
            // copyToRealm needs a transaction, so one is opened and closed here only when the
            // caller holds none; a caller already inside one keeps control of its commit.
            boolean own = !resultRealm.isInTransaction();
            if (own) resultRealm.beginTransaction();

            stats = new DailyUsage();
            stats = resultRealm.copyToRealm(stats);

            if (own) resultRealm.commitTransaction();
        }

        return stats;
    }

    /**
     * Refreshes through ModelManager.refreshRealm and then defers to getOrCreateStats; no
     * transaction is opened unless a row has to be created.
     */
    public static DailyUsage getStatsWithTransaction(Context context, Realm threadRealm) {
        Realm resultRealm = ModelManager.refreshRealm(context, threadRealm);
        return getOrCreateStats(context, resultRealm);
    }

    public static void incrementBlockedTelemarketers(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.refreshRealm(context, threadRealm);

        // The current row is fetched before beginTransaction. If it has to be created,
        // getOrCreateStats opens and commits its own transaction, which must finish before this
        // one starts.
        DailyUsage stats = getOrCreateStats(context, resultRealm);
        resultRealm.beginTransaction();

        stats.incrementBlockedTelemarketers();

        resultRealm.insertOrUpdate(stats);
        resultRealm.commitTransaction();
    }

    /**
     * Unlike the other increments, this one neither refreshes the realm nor opens a transaction,
     * so the counter change happens in whatever transaction the caller holds.
     */
    public static void incrementNewContacts(Context context, Realm threadRealm) {
        getOrCreateStats(context, threadRealm).incrementNewContacts();
    }

    public static void incrementUnknownCalls(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.refreshRealm(context, threadRealm);

        DailyUsage stats = getOrCreateStats(context, resultRealm);
        resultRealm.beginTransaction();

        stats.incrementUnknownCalls();

        resultRealm.insertOrUpdate(stats);
        resultRealm.commitTransaction();
    }

    public static void incrementBlockedUnwantedCalls(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.refreshRealm(context, threadRealm);

        DailyUsage stats = getOrCreateStats(context, resultRealm);
        resultRealm.beginTransaction();
        stats.incrementBlockedUnwantedCalls();

        resultRealm.insertOrUpdate(stats);
        resultRealm.commitTransaction();
    }

    /**
     * The current row is fetched or created before the transaction. Inside that one transaction
     * the old row is expired and a new DailyUsage is added.
     */
    public static void expireAndRenewStats(Context context, Realm threadRealm) {
        Realm resultRealm;
        DailyUsage stats;

        resultRealm = ModelManager.refreshRealm(context, threadRealm);
        stats = getOrCreateStats(context, resultRealm);

        resultRealm.beginTransaction();

        stats.expire();
        resultRealm.insert(new DailyUsage());

        resultRealm.commitTransaction();
    }

    /**
     * Counts all DailyUsage rows, current and expired; the long count is cast to int.
     */
    public static int countStats(Context context, Realm threadRealm) {
        Realm resultRealm;

        resultRealm = ModelManager.resolveRealm(context, threadRealm);
        RealmQuery<DailyUsage> query = resultRealm.where(DailyUsage.class);

        return (int) query.count();
    }
}
