/*
 * Declares one refresh() callback that takes no arguments and returns nothing.
 */
package dalvovia.com.spokeomobile.activity.contacts;

public interface Refreshable {
    public void refresh();
}
