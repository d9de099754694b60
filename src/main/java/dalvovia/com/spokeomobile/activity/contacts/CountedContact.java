/*
 * Pairs a call-log entry with a count that starts at 1 and grows by one each time increment() is
 * called.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import dalvovia.com.spokeomobile.data.model.CallLogEntry;

public class CountedContact {
    private CallLogEntry contact;
    private int count;

    public CountedContact(CallLogEntry contact) {
        this.contact = contact;
        count = 1;
    }

    public CallLogEntry getContact() {
        return contact;
    }

    public void increment() {
        count += 1;
    }
}
