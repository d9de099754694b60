package dalvovia.com.spokeomobile.search;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own Filter shadow filters on the calling (main) thread, so answers that come on
 * the main thread while a filter waits for them can never arrive. This one keeps Android's own
 * Filter, which filters on its worker thread and publishes on the main thread, as on a device.
 */
@Implements(Filter.class)
public class ThreadedFilterShadow {

  @RealObject
  private Filter realFilter;

  @Implementation
  protected void filter(CharSequence constraint, Filter.FilterListener listener) {
    reflector(FilterReflector.class, realFilter).filter(constraint, listener);
  }

  @ForType(Filter.class)
  interface FilterReflector {
    @Direct
    void filter(CharSequence constraint, Filter.FilterListener listener);
  }
}
