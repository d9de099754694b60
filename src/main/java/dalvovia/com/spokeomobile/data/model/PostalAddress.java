package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.b2;

/**
 * Realm model for a postal address. Getter and setter names differ per field: city is F0 and o,
 * state H0 and S, street S0 and m, unit n and f, county U and l, country N0 and z, postal code D
 * and j.
 */
public class PostalAddress extends RealmObject implements b2 {


    @Override
    public String D() {
        return postalCode;
    }

    @Override
    public String F0() {
        return city;
    }

    @Override
    public String N0() {
        return country;
    }

    @Override
    public String H0() {
        return state;
    }

    @Override
    public void z(String country) {
        this.country = country;
    }

    @Override
    public String S0() {
        return street;
    }

    @Override
    public String n() {
        return unit;
    }

    @Override
    public void l(String county) {
        this.county = county;
    }

    @Override
    public void j(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public void f(String unit) {
        this.unit = unit;
    }

    @Override
    public void m(String street) {
        this.street = street;
    }

    @Override
    public String U() {
        return county;
    }

    @Override
    public void o(String city) {
        this.city = city;
    }

    @Override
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
