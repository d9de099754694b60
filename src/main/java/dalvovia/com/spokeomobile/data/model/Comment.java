/*
 * An immutable record of three strings set in the constructor, exposed under other names: getText
 * returns content, getDate returns dateUpdated, and getReportType returns callerType.
 */
package dalvovia.com.spokeomobile.data.model;

public class Comment {

    private final String content;
    private final String dateUpdated;
    private final String callerType;

    public Comment(String content, String dateUpdated, String callerType) {
        this.content = content;
        this.dateUpdated = dateUpdated;
        this.callerType = callerType;
    }

    public String getText() {
        return content;
    }

    public String getDate() {
        return dateUpdated;
    }

    public String getReportType() {
        return callerType;
    }
}
