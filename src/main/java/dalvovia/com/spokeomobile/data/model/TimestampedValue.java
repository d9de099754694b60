/*
 * Realm row stored as ExistingTelemarketersList that pairs a contact id string with a long
 * connection id; both fields are exposed only through getters.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

@RealmClass(name = "ExistingTelemarketersList")
public class TimestampedValue extends RealmObject {

    @RealmField("contactId")
    private String contactId;
    @RealmField("connectionId")
    private long connectionId;

    public TimestampedValue() {}

    public long getConnectionId(){
        return connectionId;
    }

    public String getContactId(){
        return contactId;
    }

}
