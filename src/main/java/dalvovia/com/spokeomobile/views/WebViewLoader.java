/*
 * Loading overlay that scrolls a striped image upward without end while a page loads. The
 * constructor inflates the layout and sets a drawable that paints its bitmap twice, one copy under
 * the other. setLoading(true) starts an endless animator that shifts the image by up to one bitmap
 * height, and setLoading(false) cancels it and hides the overlay. Each step returns early if the
 * inflated views are missing.
 */
package dalvovia.com.spokeomobile.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dalvovia.com.spokeomobile.R;

public class WebViewLoader extends RelativeLayout {
  private View loadingView;
  private ImageView animatedView;
  private ValueAnimator animator;

  public WebViewLoader(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (li != null) {
      loadingView = li.inflate(R.layout.loading_webview_layout, this, true);
    }

    animatedView = findViewById(R.id.animated_view);

    // Without the inflated layout or the image view, no drawable is set, and later start and stop
    // calls do nothing.
    if (isViewMissing()) {
      return;
    }

    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_animation_lines);
    Drawable repeatedDrawable = new BitmapDrawable(getResources(), bitmap) {
      @Override
      public void draw(Canvas canvas) {
        super.draw(canvas);
        // The second copy starts one intrinsic height below the first, so after shifting up by
        // exactly that height the picture matches the start and each restart loops without a jump.
        canvas.drawBitmap(getBitmap(), 0, getIntrinsicHeight(), null);
      }
    };
    animatedView.setImageDrawable(repeatedDrawable);
    animatedView.setScaleType(ImageView.ScaleType.MATRIX);

  }

  private void startLoading() {
    if (isViewMissing()) {
      return;
    }

    loadingView.setVisibility(VISIBLE);

    // A second start replaces the running animator, which is cancelled first.
    if (animator != null) {
      animator.cancel();
    }
    // A single value still gives an animated fraction that runs from 0 to 1 each cycle, and that
    // fraction is all the listener reads.
    animator = ValueAnimator.ofFloat(0);

    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      private Matrix matrix = new Matrix();

      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        matrix.reset();
        // The translation comes before the scale, so the offset is scaled too. For example, a 200
        // px tall image at fraction 0.5 in a view twice the image width shifts by -100, which
        // becomes -200 on screen.
        float offset = -animatedView.getDrawable().getIntrinsicHeight() *
            valueAnimator.getAnimatedFraction();
        matrix.postTranslate(0, offset);
        float imageWidth = animatedView.getDrawable().getIntrinsicWidth();
        float windowWidth = animatedView.getWidth();
        float scale = windowWidth / imageWidth;
        matrix.postScale(scale, scale);
        animatedView.setImageMatrix(matrix);
      }
    });

    animator.setInterpolator(new LinearInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ValueAnimator.RESTART);
    // Each shift by one bitmap height takes 15 seconds, at constant speed because of the linear
    // interpolator.
    animator.setDuration(15000);


    animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The endless animator would otherwise go on running and holding this view.
    if (animator != null) {
      animator.cancel();
    }
  }

  private boolean isViewMissing() {
    return animatedView == null || loadingView == null;
  }

  private void stopLoading() {
    if (isViewMissing()) {
      return;
    }

    if (animator != null) {
      animator.cancel();
    }
    animatedView.clearAnimation();

    loadingView.setVisibility(GONE);
  }

  public void setLoading(boolean isLoading) {
    if (isLoading) {
      startLoading();
    } else {
      stopLoading();
    }
  }
}
