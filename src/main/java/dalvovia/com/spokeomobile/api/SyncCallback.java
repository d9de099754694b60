/*
 * Declares SyncCallback, an empty interface that refreshSession passes along.
 */
package dalvovia.com.spokeomobile.api;

public interface SyncCallback {
}
