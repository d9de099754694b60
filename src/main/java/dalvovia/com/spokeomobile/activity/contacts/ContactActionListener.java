package dalvovia.com.spokeomobile.activity.contacts;

import dalvovia.com.spokeomobile.data.model.CallLogEntry;

/**
 * onContactAction carries an action code, two texts and the call entry; onDismiss carries nothing.
 */
public interface ContactActionListener {
    void onContactAction(int action, String text, String text2, CallLogEntry call);
    void onDismiss();
}
