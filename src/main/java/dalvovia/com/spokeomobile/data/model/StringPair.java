/*
 * Pairs two strings that are set once in the constructor and then only read.
 */
package dalvovia.com.spokeomobile.data.model;

public class StringPair {

  public String getSecond() {
    return second;
  }

  public String getFirst() {
    return first;
  }

  public StringPair(String first, String second){
      this.first = first;
      this.second = second;
  }
  private String first;
  private String second;
}
