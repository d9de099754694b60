package dalvovia.com.spokeomobile.activity.contacts;

import dalvovia.com.spokeomobile.data.model.CallLog2;

/**
 * Pairs a call log entry with a count. The count starts at 1 for the entry given, and increment
 * adds one.
 */
public class CountedContact {
    private CallLog2 contact;
    private int count;

    public CountedContact(CallLog2 contact) {
        this.contact = contact;
        count = 1;
    }

    public CallLog2 getContact() {
        return contact;
    }

    public void increment() {
        count += 1;
    }
}
