package dalvovia.com.spokeomobile.data.model;

import io.realm.g_2;
import io.realm.h0;
import io.realm.h_2;
import io.realm.i_2;
import io.realm.j0;

import java.util.Date;
import java.util.Objects;

public class RealmSchemaMigration implements io.realm.c0 {
    @Override
    public void a(g_2 realmKeys, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        j0 schema = realmKeys.p();
        // Every later step matches one exact version and bumps this counter, so a single call
        // walks each step in turn up to the latest.
        long oldSchemaVersion = oldVersion;

        // id is rebuilt through the temporary new_id field. Each row's id is copied into new_id,
        // then the old id is dropped and new_id takes its name and indexing.
        if (oldSchemaVersion <= 2) {
            // requireNonNull stops the migration with a NullPointerException when the named class
            // is missing, instead of letting a null call fail later.
            Objects.requireNonNull(schema.c("ProfileObject"))
            .a("new_id", long.class)
            .a(realmObject -> realmObject.a("new_id", Long.valueOf(realmObject.X("id")).longValue()))
            .f("id")
            .a("new_id")
            .a("new_id", "id");
        }
        // Versions 0 and 1 match only the id step above. From here on, each step needs the counter
        // to equal its exact version.
        if (oldSchemaVersion == 2) {
            Objects.requireNonNull(schema.c("ProfileUpdateObject")).a("item_url", String.class);
            Objects.requireNonNull(schema.c("ContactObject")).a("unread_updated_count",int.class);
            oldSchemaVersion++;
        }
        if (oldSchemaVersion == 3) {
            if(!Objects.requireNonNull(schema.c("ContactObject")).e("extra"))
                Objects.requireNonNull(schema.c("ContactObject")).a("extra",String.class);

            oldSchemaVersion++;
        }
        // These classes are created only if absent, so a schema that already has them is not
        // touched twice.
        if (oldSchemaVersion == 4) {
            if(!schema.a("UserStatsObject")) {
                schema.b("UserStatsObject").a("userStatsId", long.class, i_2.PRIMARY_KEY)
                        .a("createdAt", Date.class)
                        .a("blocked_telemarketers", int.class)
                        .a("new_contacts", int.class)
                        .a("unknown_calls", int.class)
                        .a("blocked_unwanted_calls", int.class)
                        .a("expired", boolean.class);
            }

            if(!schema.a("UpdatesObject")) {
                schema.b("UpdatesObject").a("updateId", long.class,i_2.PRIMARY_KEY)
                        .a("updateLogId", long.class)
                        .a("contactId", long.class)
                        .a("dalvoviaProfileId", String.class)
                        .a("dalvoviaProfileLink", String.class)
                        .a("updateCount", int.class)
                        .a("content", String.class)
                        .a("category", String.class)
                        .a("name", String.class);
            }

            oldSchemaVersion++;
        }

        // Unlike the version 4 step, this one always drops and recreates both classes with the
        // same fields, so their existing rows do not survive.
        if (oldSchemaVersion == 5) {
            schema.g("UserStatsObject");
            schema.g("UpdatesObject");

            schema.b("UserStatsObject").a("userStatsId", long.class, i_2.PRIMARY_KEY)
                    .a("createdAt", Date.class)
                    .a("blocked_telemarketers", int.class)
                    .a("new_contacts", int.class)
                    .a("unknown_calls", int.class)
                    .a("blocked_unwanted_calls", int.class)
                    .a("expired", boolean.class);

            schema.b("UpdatesObject").a("updateId", long.class, i_2.PRIMARY_KEY)
                    .a("updateLogId", long.class)
                    .a("contactId", long.class)
                    .a("dalvoviaProfileId", String.class)
                    .a("dalvoviaProfileLink", String.class)
                    .a("updateCount", int.class)
                    .a("content", String.class)
                    .a("category", String.class)
                    .a("name", String.class);

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 6) {
            // Schemas whose ProfileObject still has a contactRef field use the old relationship
            // layout; those classes are dropped and created again.
            boolean shouldMigrationExecute = false;

            h0 profileSchema = schema.c("ProfileObject");
            if(Objects.requireNonNull(profileSchema).e("contactRef")) {

                // If profile object exists that means we need to rebuild it
                if (schema.a("ProfileObject")) {
                    // drop the reference to contacts and the list fields
                    profileSchema.f("contactRef");
                    profileSchema.f("phone_numbers");
                    profileSchema.f("emails");
                    profileSchema.f("addresses");
                    profileSchema.f("networks");

                    //list of profile updates
                    profileSchema.f("profileUpdates");

                    shouldMigrationExecute = true;
                }

                // The link from ContactObject to ProfileObject is dropped before ProfileObject
                // itself, so no remaining class still links to it when it is removed.
                if (schema.a("ContactObject")) {
                    Objects.requireNonNull(schema.c("ContactObject")).f("profile");
                }

                if (schema.a("CallLogObject")) {
                    schema.g("CallLogObject");
                }

                if (schema.a("ProfileObject")) {
                    schema.g("ProfileObject");
                }

                if (schema.a("ConnectionsObject")) {
                    schema.g("ConnectionsObject");
                }

                // Blocked and telemarketer flags are copied into the new list classes while
                // ContactObject still holds rows. The copy has to run before ContactObject is
                // dropped below.
                if (schema.a("ContactObject")) {
                    schema.b("BlockedCallsList")
                            .a("contactId", String.class)
                            .a("connectionId", long.class);
                    schema.b("ExistingTelemarketersList")
                            .a("contactId", String.class)
                            .a("connectionId", long.class);

                    // copy blocked contacts and telemarketers into the new lists
                    Objects.requireNonNull(schema.c("ContactObject")).a(realmObject -> {
                        // A contact that is both blocked and a telemarketer goes only into
                        // BlockedCallsList.
                        if(realmObject.W("isBlocked")) {
                            h_2 list = realmKeys.d("BlockedCallsList");
                            list.a("contactId",realmObject.Z("contactId"));
                            list.a("connectionId",realmObject.Y("id"));
                        }
                        else if(realmObject.W("telemarketer")) {
                            h_2 list = realmKeys.d("ExistingTelemarketersList");
                            list.a("contactId",realmObject.Z("contactId"));
                            list.a("connectionId",realmObject.Y("id"));
                        }
                    });

                    schema.g("ContactObject");
                }
            }

            // Recreation order follows the links: ProfileObject first, then ContactObject, which
            // links to it, then CallLogObject and ConnectionsObject, which list ContactObject. The
            // referenced classes must already exist.
            if(shouldMigrationExecute) {
                schema.b("ProfileObject").a("id", long.class, i_2.PRIMARY_KEY)
                        .a("connectionId", long.class)
                        .a("profile_pic", String.class)
                        .a("display_name", String.class)
                        .a("full_name", String.class)
                        .a("date_of_birth", String.class)
                        .a("display_dob", String.class)
                        .a("age", int.class)
                        .a("account_id", int.class)
                        .a("latitude", double.class)
                        .a("longitude", double.class)
                        .a("contactId", long.class)
                        //list fields
                        .a("phone_numbers", Objects.requireNonNull(schema.c("PhoneObject")))
                        .a("emails", Objects.requireNonNull(schema.c("EmailAddressObject")))
                        .a("addresses", Objects.requireNonNull(schema.c("PostalAddressObject")))
                        .a("networks", Objects.requireNonNull(schema.c("RealmString")))
                        .a("profileUpdates", Objects.requireNonNull(schema.c("ProfileUpdateObject")));

                schema.b("ContactObject").a("id", long.class, i_2.PRIMARY_KEY)
                        .a("contactId", String.class)
                        .a("content", String.class)
                        .a("avatarUri", String.class)
                        .a("extra", String.class)
                        .a("version", int.class)
                        .a("unread_count", int.class)
                        .a("unread_updated_count", int.class)
                        .a("account_id", int.class)
                        .a("match_count", int.class)
                        .a("saved", boolean.class)
                        .a("hidden", boolean.class)
                        .a("isBlocked", boolean.class)
                        .a("telemarketer", boolean.class)
                        .a("telemarketerCheckDate", long.class)
                        .a("connectionId", long.class)
                        //link to the profile object
                        .b("profile", Objects.requireNonNull(schema.c("ProfileObject")));

                schema.b("CallLogObject").a("callDate", String.class, i_2.PRIMARY_KEY)
                        .a("phoneNumber", String.class)
                        .a("callType", String.class)
                        .a("callNumberType", int.class)
                        .a("connectionId", int.class)
                        .a("prevContactId", long.class)
                        .a("contactId", long.class)
                        //create list of contact objects
                        .a("contactRefs", Objects.requireNonNull(schema.c("ContactObject")));


                schema.b("ConnectionsObject").a("id", int.class, i_2.PRIMARY_KEY)
                        .a("connections", Objects.requireNonNull(schema.c("ContactObject")));
            }

                oldSchemaVersion++;
        }

        if (oldSchemaVersion == 7) {

            if(!schema.a("RatingPopupStats")) {
                schema.b("RatingPopupStats").a("id", int.class, i_2.PRIMARY_KEY)
                        .a("blockedTelemarketers", int.class)
                        .a("identifiedCallers", int.class)
                        .a("newContactInfosAppended", int.class)
                        .a("newContactInfosAppendedDate", java.util.Date.class);
            }
            h0 profileUpdateSchema = schema.c("ProfileUpdateObject");
            h0 contactSchema = schema.c("ContactObject");

            // Schemas that start at version 3 or later never ran the version 2 step. Both fields
            // are added here only when absent, so older schemas do not get duplicates.
            if (!Objects.requireNonNull(profileUpdateSchema).e("item_url")) {
                profileUpdateSchema.a("item_url", String.class);
            }
            if (!Objects.requireNonNull(contactSchema).e("unread_updated_count")) {
                contactSchema.a("unread_updated_count",int.class);
            }
            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 8) {
            h0 contactSchema = schema.c("ContactObject");

            if (!Objects.requireNonNull(contactSchema).e("personId")) {
                contactSchema.a("personId",String.class);
            }

            oldSchemaVersion++;
        }
        // After this step no existing contact has a null personId. Nulls become "", and empty
        // values are written back unchanged.
        if(oldSchemaVersion == 9){

            Objects.requireNonNull(schema.c("ContactObject")).a(realmObject -> {
                if(realmObject.Z("personId") == null || realmObject.Z("personId").isEmpty()) {
                    realmObject.a("personId", "");
                }
            });

            oldSchemaVersion++;
        }


        if (oldSchemaVersion == 10) {
            // The version 6 step creates these lists only when it rebuilt ContactObject. Schemas
            // that skipped that rebuild get them here.
            if(!schema.a("BlockedCallsList")) {
               schema.b("BlockedCallsList")
                       .a("contactId", String.class)
                       .a("connectionId", long.class);
            }

            if(!schema.a("ExistingTelemarketersList")) {

                schema.b("ExistingTelemarketersList")
                        .a("contactId", String.class)
                        .a("connectionId", long.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 11) {
            h0 contactSchema = schema.c("ContactObject");

            if (!Objects.requireNonNull(contactSchema).e("source")) {
                contactSchema.a("source",String.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 12) {
            if(!schema.a("PlaceAutoComplete")) {
                schema.b("PlaceAutoComplete")
                         .a("id", int.class)
                         .a("placeId", String.class)
                         .a("primaryText", String.class)
                         .a("secondaryText", String.class)
                         .a("description", String.class);
            }

            h0 contactSchema = schema.c("ContactObject");
            // A missing ContactObject is skipped here rather than aborting, unlike the
            // requireNonNull steps above.
            if (contactSchema != null && ! contactSchema.e("blockCount")) {
                contactSchema.a("blockCount",int.class);
            }

            oldSchemaVersion++;
        }

        if (oldSchemaVersion == 13) {

            if(!schema.a("DalvoviaSearch")) {
                schema.b("DalvoviaSearch")
                        .a("id", long.class, i_2.PRIMARY_KEY)
                        .a("suggestion", String.class)
                        .a("query", String.class);
            }

            oldSchemaVersion++;
        }
        if(oldSchemaVersion == 14){

            h0 contactSchema = schema.c("DalvoviaSearch");
            if(contactSchema != null && contactSchema.e())
                contactSchema.f();

            oldSchemaVersion++;
        }

        if(oldSchemaVersion == 15){

            h0 contactSchema = schema.c("DalvoviaSearch");
            // The contact link is added only if DalvoviaSearch exists. The version 16 step below
            // removes the whole class again.
            if(contactSchema != null && !contactSchema.e("contact")) {
                contactSchema.b("contact", Objects.requireNonNull(schema.c("ContactObject")));
            }

            oldSchemaVersion++;
        }

        if(oldSchemaVersion == 16) {

            if(!schema.a("DalvoviaRecentSearch")) {
                schema.b("DalvoviaRecentSearch")
                        .a("id", long.class)
                        .a("searchType", String.class)
                        .a("searchString", String.class)
                        .a("url", String.class)
                        .a("createdAt", String.class);
            }

            if(schema.a("DalvoviaSearch"))
                schema.g("DalvoviaSearch");

            oldSchemaVersion++;
        }

        // This is the last step, so the counter is not bumped. A schema without RatingPopupStats
        // passes through unchanged.
        if(oldSchemaVersion == 17){

            h0 contactSchema = schema.c("RatingPopupStats");
            if(contactSchema != null) {
                if(contactSchema.e("newContactInfosAppended")) {
                    contactSchema.f("newContactInfosAppended");
                }

                if(contactSchema.e("newContactInfosAppendedDate")) {
                    contactSchema.f("newContactInfosAppendedDate");
                }

                if(!contactSchema.e("appOpens")) {
                    contactSchema.a("appOpens", int.class);
                }

                if(!contactSchema.e("searches")) {
                    contactSchema.a("searches", int.class);
                }
            }
        }
    }


    /**
     * Instances hold no state, so any two migrations compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RealmSchemaMigration;
    }
}
