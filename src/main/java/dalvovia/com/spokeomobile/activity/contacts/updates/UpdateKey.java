package dalvovia.com.spokeomobile.activity.contacts.updates;

import dalvovia.com.spokeomobile.data.model.RecentSearch;

/**
 * A key holds either a name or a contact. Two keys compare by name when both have one, otherwise
 * by contact. A key with only a name never equals one with only a contact, and keys with neither
 * are equal only to themselves.
 */
public class UpdateKey {
    private String name;
    private RecentSearch contact;

    public UpdateKey(String name) {
        this.name = name;
    }

    public UpdateKey(RecentSearch contact) {
        this.contact = contact;
    }

    public String getName() {
        return name;
    }

    public RecentSearch getContact() {
        return contact;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || UpdateKey.class != o.getClass()) {
            return false;
        }
        UpdateKey updateKey = (UpdateKey) o;

        if (name != null && updateKey.name != null) {
            return name.equals(updateKey.name);
        }

        if (contact != null && updateKey.contact != null) {
            return contact.equals(updateKey.contact);
        }
        return false;
    }
}
