package dalvovia.com.spokeomobile.activity.contacts.updates;

import dalvovia.com.spokeomobile.data.model.RecentSearch;

/**
 * A key holds either a name or a search. Two keys compare by name when both have one, otherwise
 * by search. A key with only a name never equals one with only a search, and keys with neither
 * are equal only to themselves.
 */
public class UpdateKey {
    private String name;
    private RecentSearch search;

    public UpdateKey(String name) {
        this.name = name;
    }

    public UpdateKey(RecentSearch search) {
        this.search = search;
    }

    public String getName() {
        return name;
    }

    public RecentSearch getSearch() {
        return search;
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

        if (search != null && updateKey.search != null) {
            return search.equals(updateKey.search);
        }
        return false;
    }
}
