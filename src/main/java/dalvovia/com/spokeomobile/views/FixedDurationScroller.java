/*
 * Scroller whose next startScroll can be forced to a preset duration. The flag is one-shot: the
 * pager sets it before a smooth page change, and it resets as soon as that scroll starts.
 */
package dalvovia.com.spokeomobile.views;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that uses a single fixed duration for the next scroll when requested.
 */
public class FixedDurationScroller extends Scroller {
  private final int fixedDuration;
  private boolean useFixedDuration;

  FixedDurationScroller(Context context, int duration) {
    super(context);
    fixedDuration = duration;
  }

  void setUseFixedDuration(boolean useFixedDuration) {
    this.useFixedDuration = useFixedDuration;
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    super.startScroll(startX, startY, dx, dy, useFixedDuration ? fixedDuration : duration);
    useFixedDuration = false;
  }
}
