/*
 * Callback that reports whether a list is at its Top or has been Scrolled.
 */
package dalvovia.com.spokeomobile.activity.contacts;

public interface ScrollPositionListener
{
    public enum ScrollPosition {
        Top,
        Scrolled
    }

    void onScrollChanged(ScrollPosition position);
}
