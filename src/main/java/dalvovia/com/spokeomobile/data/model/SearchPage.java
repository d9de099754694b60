package dalvovia.com.spokeomobile.data.model;

import android.text.SpannableString;

import dalvovia.com.spokeomobile.R;

/**
 * What the purchase screen shows for the search being bought: a = avatar drawable, b = title,
 * c = name info, d/e/f = show the name/owner/address rows, g = updated notice, h = string-array of
 * the results the search may include.
 */
public class SearchPage {

    public int a;
    public String b;
    public String c;
    public boolean d;
    public boolean e;
    public boolean f;
    public SpannableString g;
    public int h;

    public SearchPage() {
        this(R.drawable.billing_avatar, null, null, false, false, false, null, R.array.billing_results_default);
    }

    public SearchPage(int a, String b, boolean d, boolean e, boolean f, SpannableString g, int h) {
        this(a, b, null, d, e, f, g, h);
    }

    public SearchPage(int a, String b, String c, boolean d, boolean e, boolean f, SpannableString g, int h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }
}
