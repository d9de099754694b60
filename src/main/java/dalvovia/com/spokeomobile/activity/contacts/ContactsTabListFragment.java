/*
 * Abstract ListFragment base for contact tabs that reports list scrolling to a view model and
 * passes the view model's scroll position on to the host activity. onCreate gets the view model
 * and starts observing it. onViewCreated builds a scroll tracker over the list and registers the
 * fragment as its scroll listener, and onDestroyView removes it. Scroll events feed the view
 * model, and its scroll state reaches the activity only when the activity implements
 * ScrollPositionListener.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProviders;

import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.viewmodel.ContactsTabListViewModel;
import dalvovia.com.spokeomobile.views.ScrollOffsetTracker;

public abstract class ContactsTabListFragment extends ListFragment implements AbsListView.OnScrollListener
{
    private ScrollOffsetTracker scrollTracker;
    private ContactsTabListViewModel viewModel;

    private void observeViewModel()
    {
        // addObserver needs a LifecycleObserver, so the view model receives this fragment's
        // lifecycle events.
        getLifecycle().addObserver(this.viewModel);

        // The fragment is the lifecycle owner, so updates stop once it is destroyed.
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
        // Unregistering stops the list view from calling this fragment after its view is gone.
        getListView().setOnScrollListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The tracker must exist before the listener is set, because onScroll uses it.
        scrollTracker = new ScrollOffsetTracker(getListView());
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(ContactsTabListViewModel.class);
        observeViewModel();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // The tracker turns the first visible item and the visible count into a delta for the view
        // model.
        viewModel.onScrolled(scrollTracker.computeScrollDelta(firstVisibleItem, visibleItemCount));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        viewModel.setListScrollState(scrollState);
    }

    @Override
    public void startActivity(Intent intent) {
        if (AppUtils.isWebViewIntent(intent, getContext())) {
            // putExtra changes the caller's own Intent object, so the caller sees the flag
            // afterwards.
            intent.putExtra("failed_web_view", true);
        }
        super.startActivity(intent);
    }
}
