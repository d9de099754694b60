/*
 * Clickable text span that draws without an underline, in a chosen color and, if one is given, a
 * chosen typeface; subclasses supply onClick.
 */
package dalvovia.com.spokeomobile.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class TypefaceColorSpan extends ClickableSpan {
  private Typeface typeface;
  private int color;

  public TypefaceColorSpan(Typeface typeface, int color) {
    this.typeface = typeface;
    this.color = color;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    // super applies the link color and underline first, and both are then overridden below.
    super.updateDrawState(ds);
    ds.setUnderlineText(false);
    if (this.typeface != null) ds.setTypeface(this.typeface);
    ds.setColor(color);
  }
}
