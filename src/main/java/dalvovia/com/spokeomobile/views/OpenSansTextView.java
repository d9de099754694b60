/*
 * TextView that draws in one of four bundled Open Sans faces, chosen by the typeface XML attribute
 * or by setFont. Each face is loaded from assets on first use and kept in a static field shared by
 * every instance, so later views reuse it. Every constructor applies the regular face first, then
 * any face chosen in XML replaces it.
 */
package dalvovia.com.spokeomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.StyleableResources;

/**
 * Custom text view to apply Open Sans font to text
 */
public class OpenSansTextView extends AppCompatTextView {
  /**
   * Static caches, filled lazily from whichever context first needs them; null means the face has
   * not been loaded yet.
   */
  private static Typeface regularTypeface;
  private static Typeface semiBoldTypeface;
  private static Typeface boldTypeface;
  private static Typeface italicTypeface;

  public enum FontStyle {
    OpenSansRegular,
    OpenSansSemiBold,
    OpenSansBold,
    OpenSansItalic
  }

  public OpenSansTextView(Context context) {
    super(context);
    applyDefaultFont(context);
  }

  public OpenSansTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyDefaultFont(context);
    applyAttributes(context, attrs);
  }

  public OpenSansTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyDefaultFont(context);
    applyAttributes(context, attrs);
  }

  private void applyDefaultFont(Context context) {
    if (regularTypeface == null) {
      regularTypeface = Typeface.createFromAsset(context.getAssets(),
          "fonts/OpenSans-Regular.ttf");
    }
    setTypeface(regularTypeface);
  }

  /**
   * Each case loads its face only when its cache is null, so a first view set to bold loads only
   * the regular and bold files.
   */
  public void setFont(FontStyle font) {
    switch (font) {
      case OpenSansRegular:
        if (regularTypeface == null) {
          regularTypeface = Typeface.createFromAsset(getContext().getAssets(),
              "fonts/OpenSans-Regular.ttf");
        }
        setTypeface(regularTypeface);
        break;
      case OpenSansItalic:
        if (italicTypeface == null) {
          italicTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Italic.ttf");
        }
        setTypeface(italicTypeface);
        break;
      case OpenSansSemiBold:
        if (semiBoldTypeface == null) {
          semiBoldTypeface = Typeface.createFromAsset(getContext().getAssets(),
              "fonts/OpenSans-Semibold.ttf");
        }
        setTypeface(semiBoldTypeface);
        break;
      case OpenSansBold:
        if (boldTypeface == null) {
          boldTypeface = Typeface.createFromAsset(getContext().getAssets(),
              "fonts/OpenSans-Bold.ttf");
        }
        setTypeface(boldTypeface);
        break;
    }
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.OpenSansTextView);
      try {
        // Attribute values map 0 to regular, 1 to semibold, 2 to bold and 3 to italic. A missing
        // attribute reads as 0, and any other number keeps the regular face set by the
        // constructor.
        int fontType = a.getInt(R.styleable.OpenSansTextView_typeface, 0);
        switch (fontType) {
          case 0:
            setFont(FontStyle.OpenSansRegular);
            break;
          case 1:
            setFont(FontStyle.OpenSansSemiBold);
            break;
          case 2:
            setFont(FontStyle.OpenSansBold);
            break;
          case 3:
            setFont(FontStyle.OpenSansItalic);
            break;
        }
      } finally {
        // Recycling in finally releases the TypedArray even if setFont throws.
        a.recycle();
      }
    }
  }
}
