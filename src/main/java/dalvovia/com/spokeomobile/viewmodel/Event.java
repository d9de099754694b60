package dalvovia.com.spokeomobile.viewmodel;

/**
 * Wraps a non-null value so it is handled once: getContentIfNotHandled returns the value on the
 * first call and null afterward, while getContent always returns it.
 */
public class Event<T> {
    private boolean consumed = false;

    private T content;

    public Event(T content) {
        if(content == null){
            throw new IllegalArgumentException("null values in Event are not allowed.");
        }
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (consumed)
            return null;
        else{
            consumed = true;
            return content;
        }
    }

    public T getContent() {
        return content;
    }
}
