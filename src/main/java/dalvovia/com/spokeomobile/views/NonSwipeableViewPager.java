/*
 * ViewPager that can ignore swipe gestures and can run programmatic page changes over a fixed
 * duration. setScrollDuration swaps in a FixedDurationScroller through reflection, and
 * setCurrentItem(int, boolean) uses the fixed duration only for smooth scrolls.
 */
package dalvovia.com.spokeomobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {
  private boolean swipeable = true;
  private FixedDurationScroller scroller;

  public NonSwipeableViewPager(Context context) {
    super(context);
  }

  public NonSwipeableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setCurrentItem(int item, boolean smoothScroll) {
    // Null when setScrollDuration was never called or its reflection failed; in that case the
    // pager's own scroll timing applies.
    if (scroller != null) scroller.setUseFixedDuration(smoothScroll);
    super.setCurrentItem(item, smoothScroll);
  }

  public void setScrollDuration(int duration) {
    try {
      // replace the pager's internal scroller with one using a fixed duration
      Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      scroller = new FixedDurationScroller(getContext(), duration);
      scrollerField.set(this, scroller);
    } catch (Exception ex) {
      Log.w("NonSwipeableViewPager", "Error enabling smooth scroll", ex);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // With swipeable false neither method calls super, so drags never move pages while children
    // still receive their touches.
    return swipeable && super.onInterceptTouchEvent(event);

  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return swipeable && super.onTouchEvent(event);
  }

  public void setIsSwipeable(boolean swipeable) {
    this.swipeable = swipeable;
  }
}
