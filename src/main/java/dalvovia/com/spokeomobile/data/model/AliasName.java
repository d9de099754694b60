/*
 * Wraps one name string as a Realm object under the schema name RealmString, so names can sit in a
 * RealmList such as Person's aliases.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Realm model for one alternate name.
 */
@RealmClass(name = "RealmString")
public class AliasName extends RealmObject {

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
        return name;
    }

    public AliasName() {
    }

  private String name;
}
