package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.z1;

/**
 * Realm model for one alternate name, written by a and read by d.
 */
public class AliasName extends RealmObject implements z1 {

    @Override
    public void a(String name) {
      this.name = name;
    }

    @Override
    public String d() {
        return name;
    }

    public AliasName() {
    }

  private String name;
}
