/*
 * Runs the onboarding pager: it listens for page changes to publish the current page's title,
 * keeps the indicator views in step with the current page, and advances the pager every four
 * seconds, wrapping from the last page to the first. Auto-scroll is scheduled in the constructor,
 * and the posted task reads both the pager and the indicators, so attachPager and setIndicators
 * must be called before the first four-second delay ends. stopAutoScroll ends the cycle for good
 * by dropping the handler.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import dalvovia.com.spokeomobile.activity.onboarding.OnboardingPagerAdapter;
import dalvovia.com.spokeomobile.views.NonSwipeableViewPager;

public class OnboardingViewModel extends BaseViewModel implements ViewPager.OnPageChangeListener {

    private View[] indicators;
    private final MutableLiveData<String> currentPageTitle = new MutableLiveData<>();
    private NonSwipeableViewPager pager;
    /**
     * Set to null by stopAutoScroll, after which scheduleAutoScroll does nothing.
     */
    private Handler handler = new Handler();

    public OnboardingViewModel(Application application){
        super(application);
        scheduleAutoScroll();
    }

    public void attachPager(NonSwipeableViewPager pager){
        this.pager = pager;
        this.pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("OnboardingViewModel", "OnboardingActivity onPageScrolled");
    }

    @Override
    public void onPageSelected(int position) {
        Log.d("OnboardingViewModel", "OnboardingActivity onPageSelected");

        // The title comes from the attached adapter, so the pager must have an adapter set.
        OnboardingPagerAdapter adapter = (OnboardingPagerAdapter) Objects.requireNonNull(pager.getAdapter());
        currentPageTitle.setValue(adapter.getPageName(position));
    }

    void scheduleAutoScroll() {
        if (handler == null) return;
        // Clearing pending posts first keeps a single timer, so each scroll-state change restarts
        // the four-second countdown.
        handler.removeCallbacksAndMessages(null);
        // advance to the next page, wrapping around after the last one
        handler.postDelayed(() -> {
            int nextItem = pager.getCurrentItem() + 1;
            // With three indicators, page 2 advances to 3, which wraps to 0.
            if (nextItem >= indicators.length) nextItem = 0;
            pager.setCurrentItem(nextItem, true);
        }, 4000);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("OnboardingViewModel", "OnboardingActivity onPageScrollStateChanged");
        // Indicators are refreshed on each scroll-state change, not on page selection.
        updateIndicators();
        scheduleAutoScroll();
    }

    public LiveData<String> getCurrentPageTitle(){
        return currentPageTitle;
    }

    public boolean goToPreviousPage(){
        // Returns true in every case, so the caller treats the back action as handled.
        pager.setCurrentItem(pager.getCurrentItem()-1, true);
        return true;
    }

    public void stopAutoScroll(){
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    void updateIndicators(){
        for(View v : indicators){
            v.setSelected(false);
        }
        // indicators needs at least as many entries as the pager has pages.
        indicators[pager.getCurrentItem()].setSelected(true);
    }

    public void setIndicators(View[] progressIndicators){
        indicators = progressIndicators;
    }
}
