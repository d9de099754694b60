/*
 * A Robolectric test writes a Realm store by hand in an older schema. It then opens the main
 * screen and checks three things: the upgraded store still reports its blocked contact, it still
 * reports its telemarketer contact, and it takes a new call. writeStore builds the classes and
 * rows through DynamicRealm, which needs no model classes, and closes the store.
 * upgradeKeepsBlockedAndTelemarketerContacts runs the shared sequence for a starting version. The
 * old store is written before sign-in and before the screen opens, so the app's own open is the
 * one that meets the old version.
 */
package dalvovia.com.spokeomobile.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.BlockedNumber;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.TimestampedValue;

/** A store left by an older version of the app (schema 6) is upgraded when the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataUpgradeTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
  }

  @Test
  public void aVersion6StoreKeepsItsBlockedAndTelemarketerContactsAndTakesNewCalls() throws Exception {
    upgradeKeepsBlockedAndTelemarketerContacts(6);
  }

  /** Version 1, before profile ids were longs, goes through every later step as well. */
  @Test
  public void aVersion1StoreIsUpgradedTheSameWay() throws Exception {
    upgradeKeepsBlockedAndTelemarketerContacts(1);
  }

  private void upgradeKeepsBlockedAndTelemarketerContacts(long version) throws Exception {
    // The old store must be committed and closed before anything in the app opens Realm.
    writeStore(version);
    MainScreen.signIn("upgrade" + version + "@example.com");
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    // This is one outgoing call, dated now, from a number the old store does not hold.
    DeviceProviders.callLog(new Object[] {"3125550100", "2", System.currentTimeMillis()});

    ContactsActivity activity = MainScreen.open();

    Realm realm = ModelManager.getInstance().realmFor(activity);
    List<String> blocked = new ArrayList<>();
    // Each entry becomes "contactId@connectionId", so one list comparison checks both parts.
    for (BlockedNumber number : BlockListHelper.getBlockedList(realm)) {
      blocked.add(number.contactIdText() + "@" + number.connectionIdValue());
    }
    // Only row 1 was stored with isBlocked true. It keeps its number, and its connection id is
    // that row's primary key, 1.
    assertEquals(List.of("5551230001@1"), blocked);
    List<String> telemarketers = new ArrayList<>();
    for (TimestampedValue value : BlockListHelper.getTelemarketerList(realm)) {
      telemarketers.add(value.getContactId() + "@" + value.getConnectionId());
    }
    // Only row 2 had telemarketer set. Row 3, with neither flag, must appear in neither list.
    assertEquals(List.of("8005550177@2"), telemarketers);

    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(activity.findViewById(R.id.recent_contact_list), texts);
    // The new call's number is shown formatted, which shows the upgraded store accepts new
    // call-log rows.
    assertTrue(texts.toString(), texts.contains("(312) 555-0100"));
  }

  /** The classes and rows of schema version 6 (or 1: no item_url yet), whose profiles still link back to their contacts. */
  private void writeStore(long version) {
    // Realm must be initialised before a configuration is built.
    Realm.init(app);
    // Only the schema version is set. The dynamic instance takes the schema built in the
    // transaction below instead of model classes.
    DynamicRealm old = DynamicRealm.getInstance(new RealmConfiguration.Builder().schemaVersion(version).build());
    old.beginTransaction();
    RealmSchema schema = old.getSchema();
    RealmObjectSchema phone = schema.create("PhoneObject").addField("value", String.class);
    RealmObjectSchema email = schema.create("EmailAddressObject").addField("value", String.class);
    RealmObjectSchema address = schema.create("PostalAddressObject").addField("street", String.class);
    RealmObjectSchema network = schema.create("RealmString").addField("value", String.class);
    RealmObjectSchema update = schema.create("ProfileUpdateObject").addField("content", String.class);
    // item_url exists only above version 2, so a version 1 store lacks it and a version 6 store
    // has it.
    if (version > 2) update.addField("item_url", String.class);
    // ContactObject and ProfileObject refer to each other, so the contact's profile field can only
    // be added after ProfileObject exists.
    RealmObjectSchema contact = schema.create("ContactObject").addField("id", long.class, FieldAttribute.PRIMARY_KEY)
        .addField("contactId", String.class).addField("content", String.class)
        .addField("isBlocked", boolean.class).addField("telemarketer", boolean.class);
    RealmObjectSchema profile = schema.create("ProfileObject").addField("id", int.class)
        .addRealmObjectField("contactRef", contact).addRealmListField("phone_numbers", phone)
        .addRealmListField("emails", email).addRealmListField("addresses", address)
        .addRealmListField("networks", network).addRealmListField("profileUpdates", update);
    contact.addRealmObjectField("profile", profile);
    schema.create("CallLogObject").addField("callDate", String.class, FieldAttribute.PRIMARY_KEY)
        .addField("phoneNumber", String.class).addRealmListField("contactRefs", contact);
    schema.create("ConnectionsObject").addField("id", int.class, FieldAttribute.PRIMARY_KEY)
        .addRealmListField("connections", contact);

    // Each row is id, contactId, isBlocked and telemarketer.
    Object[][] rows = {{1L, "5551230001", true, false}, {2L, "8005550177", false, true}, {3L, "5551230003", false, false}};
    for (Object[] row : rows) {
      // A class with a primary key needs its key value when the object is created, so id is passed
      // here instead of set afterwards.
      DynamicRealmObject stored = old.createObject("ContactObject", row[0]);
      stored.setString("contactId", (String) row[1]);
      stored.set("isBlocked", row[2]);
      stored.set("telemarketer", row[3]);
    }
    old.commitTransaction();
    old.close();
  }
}
