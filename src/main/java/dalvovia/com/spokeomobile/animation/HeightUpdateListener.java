/*
 * Drives a view's height from a ValueAnimator: on each frame it writes the animated value into the
 * layout params and requests a new layout.
 */
package dalvovia.com.spokeomobile.animation;

import android.animation.ValueAnimator;
import android.view.View;

public class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final View view;

    public HeightUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values, since a Float cannot be cast to int here.
        view.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
        view.requestLayout();
    }
}
