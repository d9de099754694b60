/*
 * Abstract Fragment base for RecyclerView contact tabs. Scroll state changes and vertical offsets
 * go to a ContactsTabViewModel, and the view model's scroll state is passed to a host activity
 * that implements ScrollPositionListener. Subclasses supply the list through getRecyclerView().
 * When it returns null, no scroll listener is added or removed. The class also hands out an
 * AnalyticsUtils and flags web view intents before starting them.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.viewmodel.ContactsTabViewModel;

public abstract class ContactsTabRecyclerFragment extends Fragment
{
    /**
     * Held so the same listener instance can be removed in onDestroyView().
     */
    private RecyclerView.OnScrollListener scrollListener;
    private ContactsTabViewModel viewModel;

    private void observeViewModel() {
        // The view model must be set in onCreate before this runs, or both calls fail.
        getLifecycle().addObserver(this.viewModel);

        this.viewModel.getScrollState().observe(this, scrollPosition -> {
            if (getActivity() instanceof ScrollPositionListener) {
                ((ScrollPositionListener)getActivity()).onScrollChanged(scrollPosition);
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The instance removed here is the one stored when onViewCreated added it.
        if (getRecyclerView() != null) {
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(ContactsTabViewModel.class);
        observeViewModel();
    }

    /**
     * Subclasses return their list, or null when they have none. Both onViewCreated and
     * onDestroyView check for null.
     */
    abstract RecyclerView getRecyclerView();

    /**
     * Uses the host BaseActivity's instance when there is one; otherwise a new AnalyticsUtils on
     * each call. Returns null when getContext() is null.
     */
    public AnalyticsUtils getAnalytics(){
        if (getActivity() instanceof BaseActivity) {
            // Other hosts fall through to the context check, so callers must handle a null result.
            return ((BaseActivity)getActivity()).getAnalytics();

        } else if (getContext() != null) {
            return new AnalyticsUtils(getContext());
        }
        return null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getRecyclerView() != null) {
            getRecyclerView().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // newState is the RecyclerView scroll state constant, passed on unchanged.
                    viewModel.setListScrollState(newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only dy is forwarded, so horizontal movement is ignored. For example, a
                    // scroll of 12 pixels toward the end of the list arrives as dy = 12 and goes
                    // straight to the view model.
                    viewModel.onScrolled(dy);
                }
            });
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (AppUtils.isWebViewIntent(intent, getContext())) {
            intent.putExtra("failed_web_view", true);
        }
        super.startActivity(intent);
    }
}
