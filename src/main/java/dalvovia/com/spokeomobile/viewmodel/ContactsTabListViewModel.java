/*
 * Tracks whether a contacts list sits at its top or has been scrolled, and publishes Top or
 * Scrolled through scrollState, which starts at Top. The view forwards scroll-state changes to
 * setListScrollState and each scroll delta to onScrolled. Both call updateScrollState, which acts
 * only while the observed lifecycle is resumed; onPause and onResume switch that.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import dalvovia.com.spokeomobile.activity.contacts.ScrollPositionListener;

public class ContactsTabListViewModel extends BaseViewModel implements LifecycleObserver {
    private final MutableLiveData<ScrollPositionListener.ScrollPosition> scrollState = new MutableLiveData<>(ScrollPositionListener.ScrollPosition.Top);
    private boolean resumed;
    private int listScrollState;
    private int scrollOffset;

    public ContactsTabListViewModel(Application app) {
        super(app);
    }

    private void updateScrollState() {
        // Nothing changes while paused or while the list is dragged (scroll state 1). The offset
        // still sums meanwhile, so the state catches up on the next call.
        if (!resumed || listScrollState == 1) {
            return;
        }
        // Only a crossing of zero changes the value, so further events on the same side publish
        // nothing new.
        switch (scrollState.getValue()) {
            case Top:
                if (scrollOffset > 0) {
                    scrollState.setValue(ScrollPositionListener.ScrollPosition.Scrolled);
                }
                break;

            case Scrolled:
                if (scrollOffset <= 0) {
                    scrollState.setValue(ScrollPositionListener.ScrollPosition.Top);
                }
                break;
        }
    }

    /**
     * When the list leaves the dragging state, for example to settling or idle, the check runs
     * again and applies the offset summed during the drag.
     */
    public void setListScrollState(int listScrollState) {
        this.listScrollState = listScrollState;
        updateScrollState();
    }

    public void onScrolled(int dy) {
        // scrollOffset is the running negated sum of dy. A delta of -30 from zero makes it 30 and
        // moves Top to Scrolled; a later +30 brings it back to 0 and to Top.
        scrollOffset -= dy;
        updateScrollState();
    }

    public LiveData<ScrollPositionListener.ScrollPosition> getScrollState() {
        return scrollState;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        resumed = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        resumed = true;
    }
}
