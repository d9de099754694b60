/*
 * Pager adapter backed by two parallel lists, fragments and titles, which addFragment fills in
 * order. Position i maps to the i-th fragment and the i-th title.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    TabPagerAdapter(FragmentManager fm) {
        // With this behavior only the page being shown is moved to resumed, and the other pages
        // stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Adding to both lists together keeps them the same length, so getPageTitle works for every
     * position that getCount reports.
     */
    void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
