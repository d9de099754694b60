/*
 * Reads and updates the single UsageCounter record. Each method first passes the given Realm
 * through ModelManager.refreshRealm and uses the instance it returns. findOrCreateCounter then
 * returns the first stored counter or a new one. Each update method begins a transaction, changes
 * one count, writes the counter with insertOrUpdate and commits, so the load, the change and the
 * write happen inside one transaction.
 */
package dalvovia.com.spokeomobile.data.model;

import android.content.Context;

import io.realm.Realm;

public class UsageCounters {

  /**
   * No transaction is opened and nothing is saved here. If no record exists, the returned counter
   * is a new unmanaged one with id 1 and every count 0, and it is not written to the realm.
   */
  public static UsageCounter getUsageCounter(Context context, Realm realm){
    // The parameter is reassigned, so every later call in the method uses whatever instance
    // refreshRealm returns rather than the caller's original reference.
    realm = ModelManager.refreshRealm(context, realm);
    return findOrCreateCounter(realm);
  }

  public static void incrementAppOpens(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    // The transaction begins before the lookup, because changing a managed RealmObject outside a
    // write transaction makes Realm throw.
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementAppOpens();
    // insertOrUpdate matches the counter by its primary key id 1. A new counter becomes the stored
    // record, and a found managed counter is written back over itself.
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void incrementBlockedTelemarketers(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    // incrementBlockedTelemarketers is package-private in UsageCounter, so callers outside this
    // package change that count through this method.
    counter.incrementBlockedTelemarketers();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void incrementIdentifiedCallers(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementIdentifiedCallers();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void incrementSearches(Context context, Realm realm){
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.incrementSearches();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  /**
   * Each reset follows the same refresh, begin, load, change, insertOrUpdate and commit order as
   * the increments; only the method called on the counter differs.
   */
  public static void resetAppOpens(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetAppOpens();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetBlockedTelemarketers(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetBlockedTelemarketers();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetIdentifiedCallers(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetIdentifiedCallers();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  public static void resetSearches(Context context, Realm realm) {
    realm = ModelManager.refreshRealm(context, realm);
    realm.beginTransaction();
    UsageCounter counter = findOrCreateCounter(realm);
    counter.resetSearches();
    realm.insertOrUpdate(counter);
    realm.commitTransaction();
  }

  /**
   * Builds a fresh counter (id 1, all counts 0) when the query yields null. Callers then pass
   * a found counter and a new one to the realm the same way.
   */
  private static UsageCounter findOrCreateCounter(Realm realm) {
    // findFirst returns null when no UsageCounter is stored. Counters built here have id 1, the
    // primary key, so saving them keeps a single stored record.
    UsageCounter counter = realm.where(UsageCounter.class).findFirst();
    if(counter == null){
      counter = new UsageCounter();
    }
    return counter;
  }

}
