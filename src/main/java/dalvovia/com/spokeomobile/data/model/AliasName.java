package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Realm model for one alternate name, written by a and read by d.
 */
@RealmClass(name = "RealmString")
public class AliasName extends RealmObject {

    public void a(String name) {
      this.name = name;
    }

    public String d() {
        return name;
    }

    public AliasName() {
    }

  private String name;
}
