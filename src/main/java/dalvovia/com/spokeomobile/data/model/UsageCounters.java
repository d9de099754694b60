package dalvovia.com.spokeomobile.data.model;

import android.content.Context;

import io.realm.Realm;

/**
 * Static helpers that each change one count on the UsageCounter returned by findOrCreateCounter.
 */
public class UsageCounters {

  /**
   * Reassigning realm changes only this local variable; the caller keeps its own reference. A
   * newly built counter returned here is not passed to the realm.
   */
  public static UsageCounter getUsageCounter(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    return findOrCreateCounter(realm);
  }

  public static void incrementSearchCount(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    // The lookup runs after beginTransaction, so the counter read and the increment fall within
    // the same transaction.
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementSearchCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void incrementCallCount(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementCallCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void incrementSmsCount(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementSmsCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void incrementReportCount(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementReportCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetSearchCount(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetSearchCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetCallCount(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetCallCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetSmsCount(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetSmsCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetReportCount(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetReportCount();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  /**
   * Builds a fresh counter (version 1, all counts 0) when the query yields null. Callers then pass
   * a found counter and a new one to the realm the same way.
   */
  private static UsageCounter findOrCreateCounter(Realm realm) {
    UsageCounter counter = realm.where(UsageCounter.class).findFirst();
    if(counter == null){
      counter = new UsageCounter();
    }
    return counter;
  }

}
