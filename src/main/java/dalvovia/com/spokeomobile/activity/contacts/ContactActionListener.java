package dalvovia.com.spokeomobile.activity.contacts;

import dalvovia.com.spokeomobile.data.model.CallLogEntry;

/**
 * onContactAction carries an action code, a query, its source and the call entry; onSearchClicked
 * carries nothing.
 */
public interface ContactActionListener {
    void onContactAction(int action, String query, String source, CallLogEntry call);
    void onSearchClicked();
}
