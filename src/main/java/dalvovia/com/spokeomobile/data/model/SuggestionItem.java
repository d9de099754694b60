/*
 * Pairs an int id with display text for a suggestion. An item may also link to a Contact source
 * and a CallLogEntry, and items sort by their text.
 */
package dalvovia.com.spokeomobile.data.model;

public class SuggestionItem implements Comparable<SuggestionItem> {
  public SuggestionItem(int id, String text) {
    this.id = id;
    this.text = text;
  }

  /**
   * This constructor is package-private. It copies the contact's display name into text once, so a
   * later name change on the contact does not update the item.
   */
  SuggestionItem(int id, Contact source) {
    this.id = id;
    this.text = source.getDisplayName();
    this.source = source;
  }

  /**
   * The id defaults to -1 when only text is given.
   */
  public SuggestionItem(String text) {
    this(-1, text);
  }

  public SuggestionItem(){}

  private int id;
  private String text;
  private Contact source;
  private CallLogEntry callLog;

  public CallLogEntry getCallLog() {
    return callLog;
  }

  public void setCallLog(CallLogEntry callLog) {
    this.callLog = callLog;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Contact getSource() {
    return source;
  }

  public String getText() {
    return text;
  }

  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    return getText();
  }


  @Override
  public int compareTo(SuggestionItem item) {
    // Items order by text, with null text sorting before any non-null text, and two null texts
    // compare as 0. For example, null against "a" gives -1, "a" against null gives 1, and "a"
    // against "b" gives a negative value.
    if (text != null) {
     return item.getText() == null ? 1 : text.compareTo(item.getText());
    } else if (item != null && item.getText() != null) {
      return -1;
    }
    return 0;
  }


}
