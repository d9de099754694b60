/*
 * Picasso transformation that draws the source into a new bitmap of the same size. The image is
 * drawn as a rounded rectangle, inset by margin on every side, and the area outside it stays
 * transparent.
 */
package dalvovia.com.spokeomobile.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Custom Transformation implementation to show a rounded picture instead of the square default.
 */
public class RoundedBitmapTransform implements Transformation {

    /**
     * Corner radius in pixels, used for both the x and y radius.
     */
    private final int radius;
    /**
     * Inset in pixels applied on all four sides.
     */
    private final int margin;

    public RoundedBitmapTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader fills the shape with the source pixels in place, and CLAMP stretches edge
        // pixels if the shape extends past the image.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(
                source.getWidth(),
                source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // For example, a 100x100 source with margin 4 gives the rectangle from (4,4) to (96,96).
        RectF rectF = new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Picasso's Transformation contract requires recycling the source when a different bitmap
        // is returned.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Picasso uses this key to tell cached results apart; it does not include radius or
        // margin.
        return "rounded";
    }
}
