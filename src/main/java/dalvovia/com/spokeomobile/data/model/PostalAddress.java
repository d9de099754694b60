/*
 * Holds the parts of one postal address as separate strings in a Realm object. No RealmClass name
 * is given, so Realm uses the Java class name. SearchResult links to one through its address
 * field. Each accessor reads or writes one field directly, with no checks, trimming or joining of
 * parts.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm model for a postal address.
 */
public class PostalAddress extends RealmObject {


    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStreet() {
        return street;
    }

    public String getUnit() {
        return unit;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCounty() {
        return county;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public PostalAddress() {
    }


  /**
   * Every field starts null and is stored under its Java name, as none carries RealmField.
   */
  private String city;
  private String country;

  private String postalCode;
  private String state;
  private String street;
  private String unit;
  private String county;
}
