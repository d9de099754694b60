package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm model for a postal address. Getter and setter names differ per field: city is F0 and o,
 * state H0 and S, street S0 and m, unit n and f, county U and l, country N0 and z, postal code D
 * and j.
 */
public class PostalAddress extends RealmObject {


    public String D() {
        return postalCode;
    }

    public String F0() {
        return city;
    }

    public String N0() {
        return country;
    }

    public String H0() {
        return state;
    }

    public void z(String country) {
        this.country = country;
    }

    public String S0() {
        return street;
    }

    public String n() {
        return unit;
    }

    public void l(String county) {
        this.county = county;
    }

    public void j(String postalCode) {
        this.postalCode = postalCode;
    }

    public void f(String unit) {
        this.unit = unit;
    }

    public void m(String street) {
        this.street = street;
    }

    public String U() {
        return county;
    }

    public void o(String city) {
        this.city = city;
    }

    public void S(String state) {
        this.state = state;
    }

    public PostalAddress() {
    }


  private String city;
  private String country;

  private String postalCode;
  private String state;
  private String street;
  private String unit;
  private String county;
}
