package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Has getters but no setters, so it is read-only from this class.
 */
public class TimestampedValue extends RealmObject {

    private String value;
    private long timestamp;

    public TimestampedValue() {}

    public long getTimestamp(){
        return timestamp;
    }

    public String getValue(){
        return value;
    }

}
