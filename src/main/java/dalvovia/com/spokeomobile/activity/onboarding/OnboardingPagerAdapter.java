/*
 * Supplies the five onboarding pages to a ViewPager. Each page is built from the onboarding_page
 * layout and gets the image, title and description for its position. Page views serve as their own
 * keys: instantiateItem adds the inflated view to the pager and returns it, isViewFromObject
 * compares by identity, and destroyItem removes the same view. getPageName maps a position to a
 * short label and returns an empty string outside 0 to 4. The constructor also logs display
 * metrics and a layout_id string.
 */
package dalvovia.com.spokeomobile.activity.onboarding;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dalvovia.com.spokeomobile.R;

public class OnboardingPagerAdapter extends PagerAdapter {

    /**
     * Created from the constructor's context and reused for every page.
     */
    private LayoutInflater inflater;

    public OnboardingPagerAdapter(Context context) {

        inflater = LayoutInflater.from(context);
        Log.d("onboarding", "DPI: "  + context.getResources().getDisplayMetrics().densityDpi);
        Log.d("onboarding", "width: "  + context.getResources().getDisplayMetrics().widthPixels);
        Log.d("onboarding", "height: "  + context.getResources().getDisplayMetrics().heightPixels);
        Log.d("onboarding", context.getString(R.string.layout_id));

    }

    @Override
    public int getCount() {
        // Fixed count. The switches in instantiateItem and getPageName cover exactly positions 0
        // to 4, and the activity builds five indicators to match.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough, because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false because the view is added explicitly below. Attaching it here as
        // well would make addView fail, since the view would already have a parent.
        View view = inflater.inflate(R.layout.onboarding_page, container, false);
        Context context = view.getContext();
        // Assumes the container is always a ViewPager. Another parent type throws
        // ClassCastException.
        ViewPager viewPager = (ViewPager) container;
        viewPager.addView(view);

        ImageView image = view.findViewById(R.id.image);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        // The note keeps the layout's default visibility on every page except the last, which
        // makes it visible.
        TextView note = view.findViewById(R.id.note);

        // A position outside 0 to 4 matches no case, and the page keeps the layout's default
        // content.
        switch (position) {
            case 0: {
                image.setImageResource(R.drawable.splash_logo);
                title.setText(context.getString(R.string.onboarding_title_0));
                description.setText(context.getString(R.string.onboarding_description_0));
                break;
            }
            case 1: {
                image.setImageResource(R.drawable.onboarding_1);
                title.setText(context.getString(R.string.onboarding_title_1));
                description.setText(context.getString(R.string.onboarding_description_1));
                break;
            }
            case 2: {
                image.setImageResource(R.drawable.onboarding_2);
                title.setText(context.getString(R.string.onboarding_title_2));
                description.setText(context.getString(R.string.onboarding_description_2));
                break;
            }
            case 3: {
                image.setImageResource(R.drawable.onboarding_3);
                title.setText(context.getString(R.string.onboarding_title_3));
                description.setText(context.getString(R.string.onboarding_description_3));
                break;
            }
            case 4: {
                image.setImageResource(R.drawable.onboarding_4);
                title.setText(context.getString(R.string.onboarding_title_4));
                description.setText(context.getString(R.string.onboarding_description_4));
                note.setVisibility(View.VISIBLE);
                note.setText(R.string.onboarding_note_4);
                break;
            }
        }

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        ViewPager viewPager = (ViewPager) container;
        // Removes the same view that was returned as the key, mirroring the addView in
        // instantiateItem.
        viewPager.removeView(view);
    }

    /**
     * Gives a short name for a page position. For example, position 2 gives "Contacts", and any
     * index outside 0 to 4 gives an empty string.
     */
    public String getPageName(int position) {
        switch (position) {
            case 0: return "Welcome";
            case 1: return "Enhance";
            case 2: return "Contacts";
            case 3: return "Callers";
            case 4: return "Informed";
            default: return "";
        }
    }

}
