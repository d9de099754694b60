package dalvovia.com.spokeomobile.activity.contacts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.m;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments and titles are parallel lists. addFragment keeps them the same length, so a position
 * selects a matching fragment and title.
 */
public class TabPagerAdapter extends m {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    TabPagerAdapter(i_2 fm) {
        super(fm, 1);
    }

    @Override
    public int a() {
        return fragments.size();
    }

    @Override
    public Fragment c(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence a(int position) {
        return titles.get(position);
    }

    void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
