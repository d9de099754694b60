/*
 * Stores a contact id string and a connection id as one Realm record under the schema name
 * BlockedCallsList. BlockListHelper.isBlockedContact reads both fields to decide whether a caller
 * matches.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * Realm model pairing a blocked contact id with its connection id.
 */
@RealmClass(name = "BlockedCallsList")
public class BlockedNumber extends RealmObject {

  /**
   * This is an alias for getConnectionId, just as contactIdText is for getContactId.
   * isBlockedContact calls equals on contactIdText, so a stored record must carry a non-null
   * contact id.
   */
  public long connectionIdValue(){
    return getConnectionId();
  }

  public String contactIdText() {
    return getContactId();
  }

  public BlockedNumber() {
  }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    public String getContactId() {
        return contactId;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    @RealmField("contactId")
    private String contactId;
  @RealmField("connectionId")
  private long connectionId;
}
