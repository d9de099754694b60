/*
 * An immutable holder of a query string and the messageRes int, both set once in the constructor
 * and only read afterwards.
 */
package dalvovia.com.spokeomobile.data.model;

public class ClipboardSearch {

    private final String query;
    private final int messageRes;

    public ClipboardSearch(String query, int messageRes) {
        this.query = query;
        this.messageRes = messageRes;
    }

    public String getQuery() {
        return query;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
