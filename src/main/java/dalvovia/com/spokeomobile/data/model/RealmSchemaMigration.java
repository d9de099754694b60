/*
 * Upgrades a Realm database's schema from the version it was stored with to the newest layout, one
 * version at a time. migrate copies oldVersion into a counter and runs a chain of if blocks, each
 * keyed to one version number; every block except the last edits the schema and then bumps the
 * counter so the next block runs. A database at version 9, for example, passes through the steps
 * for 9, 10, 11 and on through 17. Versions 0 to 2 get an id conversion first and then join the
 * chain at 2. newVersion is never read, and equals and hashCode make every instance compare equal.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;
import java.util.Objects;

/**
 * Holds no state; all work happens in migrate, which Realm calls with a DynamicRealm whose schema
 * can be changed by class and field name instead of through model classes.
 */
public class RealmSchemaMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();
        // The counter is advanced by each step, so one call can apply many steps in a row.
        long oldSchemaVersion = oldVersion;

        // Turns ProfileObject's int id into a long id through a temporary field. Each row's value
        // is copied in transform while the old id still exists. Only then is the old field
        // removed, the new field made the primary key and renamed back to id.
        if (oldSchemaVersion <= 2) {
            Objects.requireNonNull(schema.get("ProfileObject"))
            .addField("new_id", long.class)
            .transform(realmObject -> realmObject.setLong("new_id", realmObject.getInt("id")))
            .removeField("id")
            .addPrimaryKey("new_id")
            .renameField("new_id", "id");
            oldSchemaVersion = 2;
        }
        // Versions 0 and 1 go on as version 2 after the id step. From here on, each step needs the counter
        // to equal its exact version.
        if (oldSchemaVersion == 2) {
            // These two fields are added without a hasField check. The version 7 step adds them
            // again, guarded, for schemas that lack them.
            Objects.requireNonNull(schema.get("ProfileUpdateObject")).addField("item_url", String.class);
            Objects.requireNonNull(schema.get("ContactObject")).addField("unread_updated_count",int.class);
            oldSchemaVersion++;
        }
        if (oldSchemaVersion == 3) {
            // Guarded because adding a field that already exists would fail.
            if(!Objects.requireNonNull(schema.get("ContactObject")).hasField("extra"))
                Objects.requireNonNull(schema.get("ContactObject")).addField("extra",String.class);

            oldSchemaVersion++;
        }
        if (oldSchemaVersion == 4) {
            // Both classes are created only when missing. The version 5 step then removes them and
            // creates them again.
            if(!schema.contains("UserStatsObject")) {
                schema.create("UserStatsObject").addField("userStatsId", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("createdAt", Date.class)
                        .addField("blocked_telemarketers", int.class)
                        .addField("new_contacts", int.class)
                        .addField("unknown_calls", int.class)
                        .addField("blocked_unwanted_calls", int.class)
                        .addField("expired", boolean.class);
            }

            if(!schema.contains("UpdatesObject")) {
                schema.create("UpdatesObject").addField("updateId", long.class,FieldAttribute.PRIMARY_KEY)
                        .addField("updateLogId", long.class)
                        .addField("contactId", long.class)
                        .addField("dalvoviaProfileId", String.class)
                        .addField("dalvoviaProfileLink", String.class)
                        .addField("updateCount", int.class)
                        .addField("content", String.class)
                        .addField("category", String.class)
                        .addField("name", String.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 5) {
            // Removing the classes also drops any rows stored in them. Both classes exist at this
            // point when coming from step 4, which creates them if missing.
            schema.remove("UserStatsObject");
            schema.remove("UpdatesObject");

            // Same fields as in step 4, with userStatsId as the primary key.
            schema.create("UserStatsObject").addField("userStatsId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("createdAt", Date.class)
                    .addField("blocked_telemarketers", int.class)
                    .addField("new_contacts", int.class)
                    .addField("unknown_calls", int.class)
                    .addField("blocked_unwanted_calls", int.class)
                    .addField("expired", boolean.class);

            schema.create("UpdatesObject").addField("updateId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("updateLogId", long.class)
                    .addField("contactId", long.class)
                    .addField("dalvoviaProfileId", String.class)
                    .addField("dalvoviaProfileLink", String.class)
                    .addField("updateCount", int.class)
                    .addField("content", String.class)
                    .addField("category", String.class)
                    .addField("name", String.class);

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 6) {
            // Schemas whose ProfileObject still has a contactRef field use the old relationship
            // layout; those classes are dropped and created again.
            boolean shouldMigrationExecute = false;

            // requireNonNull on the next line throws if the schema has no ProfileObject class at
            // all.
            RealmObjectSchema profileSchema = schema.get("ProfileObject");
            if(Objects.requireNonNull(profileSchema).hasField("contactRef")) {

                // If profile object exists that means we need to rebuild it
                if (schema.contains("ProfileObject")) {
                    // drop the reference to contacts and the list fields
                    profileSchema.removeField("contactRef");
                    // The link to contacts and the four list fields go first, so the ProfileObject
                    // removed below no longer points at other classes.
                    profileSchema.removeField("phone_numbers");
                    profileSchema.removeField("emails");
                    profileSchema.removeField("addresses");
                    profileSchema.removeField("networks");

                    //list of profile updates
                    profileSchema.removeField("profileUpdates");

                    // Records that ProfileObject was torn down, so the rebuild at the end of this
                    // step runs.
                    shouldMigrationExecute = true;
                }

                if (schema.contains("ContactObject")) {
                    // ContactObject's link to ProfileObject is dropped before ProfileObject itself
                    // is removed further down.
                    Objects.requireNonNull(schema.get("ContactObject")).removeField("profile");
                }

                if (schema.contains("CallLogObject")) {
                    // Call logs, profiles and connections are removed with all their rows. They
                    // are rebuilt empty below.
                    schema.remove("CallLogObject");
                }

                if (schema.contains("ProfileObject")) {
                    schema.remove("ProfileObject");
                }

                if (schema.contains("ConnectionsObject")) {
                    schema.remove("ConnectionsObject");
                }

                if (schema.contains("ContactObject")) {
                    // These two lists are created here without an existence check. The version 10
                    // step creates them only when missing.
                    schema.create("BlockedCallsList")
                            .addField("contactId", String.class)
                            .addField("connectionId", long.class);
                    schema.create("ExistingTelemarketersList")
                            .addField("contactId", String.class)
                            .addField("connectionId", long.class);

                    // copy blocked contacts and telemarketers into the new lists
                    Objects.requireNonNull(schema.get("ContactObject")).transform(realmObject -> {
                        // Each contact row is checked. A blocked contact is copied into
                        // BlockedCallsList; otherwise a telemarketer is copied into
                        // ExistingTelemarketersList. A contact that is both blocked and a
                        // telemarketer therefore gets only one entry, in BlockedCallsList.
                        if(realmObject.getBoolean("isBlocked")) {
                            // A new row in the list class gets the contact's string contactId, and
                            // its connectionId is taken from the contact's long id.
                            DynamicRealmObject entry = realm.createObject("BlockedCallsList");
                            entry.setString("contactId",realmObject.getString("contactId"));
                            entry.setLong("connectionId",realmObject.getLong("id"));
                        }
                        else if(realmObject.getBoolean("telemarketer")) {
                            DynamicRealmObject entry = realm.createObject("ExistingTelemarketersList");
                            entry.setString("contactId",realmObject.getString("contactId"));
                            entry.setLong("connectionId",realmObject.getLong("id"));
                        }
                    });

                    // The contact rows are gone once this runs, which is why the blocked and
                    // telemarketer flags were copied out first.
                    schema.remove("ContactObject");
                }
            }

            // The classes are recreated in order of their links. ContactObject links to
            // ProfileObject, and both CallLogObject and ConnectionsObject link to ContactObject,
            // so each target exists before it is referenced.
            if(shouldMigrationExecute) {
                schema.create("ProfileObject").addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("connectionId", long.class)
                        .addField("profile_pic", String.class)
                        .addField("display_name", String.class)
                        .addField("full_name", String.class)
                        .addField("date_of_birth", String.class)
                        .addField("display_dob", String.class)
                        .addField("age", int.class)
                        .addField("account_id", int.class)
                        .addField("latitude", double.class)
                        .addField("longitude", double.class)
                        .addField("contactId", long.class)
                        //list fields
                        .addRealmListField("phone_numbers", Objects.requireNonNull(schema.get("PhoneObject")))
                        .addRealmListField("emails", Objects.requireNonNull(schema.get("EmailAddressObject")))
                        .addRealmListField("addresses", Objects.requireNonNull(schema.get("PostalAddressObject")))
                        .addRealmListField("networks", Objects.requireNonNull(schema.get("RealmString")))
                        .addRealmListField("profileUpdates", Objects.requireNonNull(schema.get("ProfileUpdateObject")));

                // The new ContactObject already carries extra, unread_updated_count and the flags
                // read above, so later hasField checks find them.
                schema.create("ContactObject").addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("contactId", String.class)
                        .addField("content", String.class)
                        .addField("avatarUri", String.class)
                        .addField("extra", String.class)
                        .addField("version", int.class)
                        .addField("unread_count", int.class)
                        .addField("unread_updated_count", int.class)
                        .addField("account_id", int.class)
                        .addField("match_count", int.class)
                        .addField("saved", boolean.class)
                        .addField("hidden", boolean.class)
                        .addField("isBlocked", boolean.class)
                        .addField("telemarketer", boolean.class)
                        .addField("telemarketerCheckDate", long.class)
                        .addField("connectionId", long.class)
                        //link to the profile object
                        .addRealmObjectField("profile", Objects.requireNonNull(schema.get("ProfileObject")));

                // Call logs are keyed by their callDate string and hold a list of contacts.
                schema.create("CallLogObject").addField("callDate", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("phoneNumber", String.class)
                        .addField("callType", String.class)
                        .addField("callNumberType", int.class)
                        .addField("connectionId", int.class)
                        .addField("prevContactId", long.class)
                        .addField("contactId", long.class)
                        //create list of contact objects
                        .addRealmListField("contactRefs", Objects.requireNonNull(schema.get("ContactObject")));


                // ConnectionsObject has an int primary key and a single list of contacts.
                schema.create("ConnectionsObject").addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                        .addRealmListField("connections", Objects.requireNonNull(schema.get("ContactObject")));
            }

                // The counter advances whether or not anything was rebuilt.
                oldSchemaVersion++;
        }

        if (oldSchemaVersion == 7) {

            // The two newContactInfosAppended fields created here are removed again by the version
            // 17 step.
            if(!schema.contains("RatingPopupStats")) {
                schema.create("RatingPopupStats").addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                        .addField("blockedTelemarketers", int.class)
                        .addField("identifiedCallers", int.class)
                        .addField("newContactInfosAppended", int.class)
                        .addField("newContactInfosAppendedDate", java.util.Date.class);
            }
            RealmObjectSchema profileUpdateSchema = schema.get("ProfileUpdateObject");
            RealmObjectSchema contactSchema = schema.get("ContactObject");

            // Guarded by hasField, so this step changes nothing for schemas that already have
            // these fields from the version 2 step or the rebuild in step 6.
            if (!Objects.requireNonNull(profileUpdateSchema).hasField("item_url")) {
                profileUpdateSchema.addField("item_url", String.class);
            }
            if (!Objects.requireNonNull(contactSchema).hasField("unread_updated_count")) {
                contactSchema.addField("unread_updated_count",int.class);
            }
            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 8) {
            RealmObjectSchema contactSchema = schema.get("ContactObject");

            // Adds personId only when missing, since adding an existing field would fail.
            if (!Objects.requireNonNull(contactSchema).hasField("personId")) {
                contactSchema.addField("personId",String.class);
            }

            oldSchemaVersion++;
        }
        if(oldSchemaVersion == 9){

            // Every contact whose personId is null or empty gets an empty string. A null value
            // becomes "", and rows that are already empty stay "".
            Objects.requireNonNull(schema.get("ContactObject")).transform(realmObject -> {
                if(realmObject.getString("personId") == null || realmObject.getString("personId").isEmpty()) {
                    realmObject.setString("personId", "");
                }
            });

            oldSchemaVersion++;
        }


        if (oldSchemaVersion == 10) {
            // After step 6's contact branch these lists already exist, so each is created only
            // when missing.
            if(!schema.contains("BlockedCallsList")) {
               schema.create("BlockedCallsList")
                       .addField("contactId", String.class)
                       .addField("connectionId", long.class);
            }

            if(!schema.contains("ExistingTelemarketersList")) {

                schema.create("ExistingTelemarketersList")
                        .addField("contactId", String.class)
                        .addField("connectionId", long.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 11) {
            RealmObjectSchema contactSchema = schema.get("ContactObject");

            // The source field is added only when the contact schema lacks it.
            if (!Objects.requireNonNull(contactSchema).hasField("source")) {
                contactSchema.addField("source",String.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 12) {
            if(!schema.contains("PlaceAutoComplete")) {
                // PlaceAutoComplete is created with no primary key; its id is a plain int field.
                schema.create("PlaceAutoComplete")
                         .addField("id", int.class)
                         .addField("placeId", String.class)
                         .addField("primaryText", String.class)
                         .addField("secondaryText", String.class)
                         .addField("description", String.class);
            }

            RealmObjectSchema contactSchema = schema.get("ContactObject");
            // Unlike most steps, a missing ContactObject is skipped here instead of making
            // requireNonNull throw.
            if (contactSchema != null && ! contactSchema.hasField("blockCount")) {
                contactSchema.addField("blockCount",int.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 13) {

            if(!schema.contains("DalvoviaSearch")) {
                // DalvoviaSearch starts with a long id as its primary key. The next step removes
                // the key, and step 16 removes the class.
                schema.create("DalvoviaSearch")
                        .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("suggestion", String.class)
                        .addField("query", String.class);
            }

            oldSchemaVersion++;
        }
        if(oldSchemaVersion == 14){

            RealmObjectSchema searchSchema = schema.get("DalvoviaSearch");
            // The primary key is removed only when the class exists and still has one.
            if(searchSchema != null && searchSchema.hasPrimaryKey())
                searchSchema.removePrimaryKey();

            oldSchemaVersion++;
        }

        if(oldSchemaVersion == 15){

            RealmObjectSchema searchSchema = schema.get("DalvoviaSearch");
            // The contact link is added only if DalvoviaSearch exists. The version 16 step below
            // removes the whole class again.
            if(searchSchema != null && !searchSchema.hasField("contact")) {
                // requireNonNull throws if ContactObject is missing at this point.
                searchSchema.addRealmObjectField("contact", Objects.requireNonNull(schema.get("ContactObject")));
            }

            oldSchemaVersion++;
        }

        if(oldSchemaVersion == 16) {

            // DalvoviaRecentSearch has no primary key and stores createdAt as a String, not a
            // Date.
            if(!schema.contains("DalvoviaRecentSearch")) {
                schema.create("DalvoviaRecentSearch")
                        .addField("id", long.class)
                        .addField("searchType", String.class)
                        .addField("searchString", String.class)
                        .addField("url", String.class)
                        .addField("createdAt", String.class);
            }

            // The class is removed only when it is present.
            if(schema.contains("DalvoviaSearch"))
                schema.remove("DalvoviaSearch");

            oldSchemaVersion++;
        }

        // The counter is not advanced after this step, since it is the last in the chain.
        if(oldSchemaVersion == 17){

            // A schema without RatingPopupStats skips this step entirely.
            RealmObjectSchema ratingStatsSchema = schema.get("RatingPopupStats");
            if(ratingStatsSchema != null) {
                // The two appended-contact fields from step 7 are dropped, and appOpens and
                // searches are added, each only when needed.
                if(ratingStatsSchema.hasField("newContactInfosAppended")) {
                    ratingStatsSchema.removeField("newContactInfosAppended");
                }

                if(ratingStatsSchema.hasField("newContactInfosAppendedDate")) {
                    ratingStatsSchema.removeField("newContactInfosAppendedDate");
                }

                if(!ratingStatsSchema.hasField("appOpens")) {
                    ratingStatsSchema.addField("appOpens", int.class);
                }

                if(!ratingStatsSchema.hasField("searches")) {
                    ratingStatsSchema.addField("searches", int.class);
                }
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        // Every RealmSchemaMigration equals every other, because the class holds no state.
        return o instanceof RealmSchemaMigration;
    }

    @Override
    public int hashCode() {
        // Hashes the class object, so all instances share one hash code, in line with equals.
        return RealmSchemaMigration.class.hashCode();
    }
}
