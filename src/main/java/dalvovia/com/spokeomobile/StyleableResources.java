package dalvovia.com.spokeomobile;

/**
 * The custom view attribute sets declared in res/values/attrs.xml, as the views read them.
 * ConnectInputLayout holds help, hint and password at indexes 0, 1 and 2; OpenSansTextView holds
 * the font type (0 regular, 1 semibold, 2 bold, 3 italic) at index 0.
 */
public final class StyleableResources {
    public static final int[] ConnectInputLayout = R.styleable.ConnectInputLayout;
    public static final int[] OpenSansTextView = R.styleable.OpenSansTextView;

    private StyleableResources() {
    }
}
