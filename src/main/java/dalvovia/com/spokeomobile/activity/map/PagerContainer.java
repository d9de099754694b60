/*
 * Wraps a ViewPager, expected as the first child, so that pages drawn outside the pager's bounds
 * stay visible and touches anywhere in the container scroll the pager. Child clipping is turned
 * off and drawing uses a software layer. Touches that reach this container's onTouchEvent are
 * shifted toward its centre and forwarded to the pager. The container also follows the pager's
 * scroll state and redraws itself on each scroll step while the pager is dragging or settling.
 */
package dalvovia.com.spokeomobile.activity.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A layout container for a ViewPager that will enable off axis viewing of ViewPager
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    /**
     * True whenever the pager's scroll state is not idle. It controls the redraws in
     * onPageScrolled.
     */
    boolean isDragging = false;

    private ViewPager viewPager;
    private Point centerPoint = new Point();
    private Point lastTouchPoint = new Point();

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Lets neighbouring pages drawn outside the pager's bounds appear inside the container.
        setClipChildren(false);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        try {
            viewPager = (ViewPager)getChildAt(0);
            viewPager.addOnPageChangeListener(this);
        } catch(Exception e) {
            // Ignored when the first child is missing or is not a ViewPager
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Midpoint of the container. For example, a 1080x400 container gives (540, 200), the point
        // each gesture is mapped to.
        centerPoint.x = w / 2;
        centerPoint.y = h / 2;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        //We capture any touches not already handled by the ViewPager
        // to implement scrolling from a touch outside the pager bounds.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The down event is forwarded at its raw position and only records the anchor that
            // later events are measured from.
            lastTouchPoint.x = (int)ev.getX();
            lastTouchPoint.y = (int)ev.getY();
        } else {
            // Later events are shifted by the centre minus the down point. A down at (100, 50) in
            // a 1080x400 container shifts each move by (440, 150), so the gesture continues as if
            // it started at the centre.
            ev.offsetLocation(
                    centerPoint.x - lastTouchPoint.x,
                    centerPoint.y - lastTouchPoint.y);
        }

        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws only while the pager is moving, so the off-pager pages repaint as it scrolls.
        if (isDragging) invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Settling counts as dragging, so redraws continue until the pager comes to rest.
        isDragging = state != ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageSelected(int position) {

    }
}
