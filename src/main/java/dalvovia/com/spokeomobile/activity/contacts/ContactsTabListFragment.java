package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.t;
import androidx.lifecycle.y;

import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.viewmodel.ContactsTabListViewModel;
import dalvovia.com.spokeomobile.views.ScrollOffsetTracker;

/**
 * List counterpart of ContactsTabRecyclerFragment. Scroll events feed ContactsTabListViewModel,
 * whose scroll position goes to a host that implements ScrollPositionListener.
 */
public abstract class ContactsTabListFragment extends t implements AbsListView.OnScrollListener
{
    private ScrollOffsetTracker scrollTracker;
    private ContactsTabListViewModel viewModel;

    private void observeViewModel()
    {
        a().a(this.viewModel);

        this.viewModel.getScrollPosition().a(this, scrollPosition -> {
            if (h() instanceof ScrollPositionListener) {
                ((ScrollPositionListener)h()).onScrollChanged(scrollPosition);
            }
        });
    }

    @Override
    public void W()
    {
        super.W();
        // Detaches this fragment so the list no longer calls onScroll with a stale tracker.
        r0().setOnScrollListener(null);
    }

    @Override
    public void a(View view, Bundle savedInstanceState)
    {
        super.a(view, savedInstanceState);
        // The tracker is created before the listener is set, since onScroll uses it straight away.
        scrollTracker = new ScrollOffsetTracker(r0());
        r0().setOnScrollListener(this);
    }

    @Override
    public void c(Bundle savedInstanceState)
    {
        super.c(savedInstanceState);
        viewModel = y.b(this).a(ContactsTabListViewModel.class);
        observeViewModel();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        viewModel.onScrolled(scrollTracker.computeScrollDelta(firstVisibleItem, visibleItemCount));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        viewModel.setItemCount(scrollState);
    }

    /**
     * Web view intents are marked with failed_web_view=true before being passed on.
     */
    @Override
    public void a(Intent intent) {
        if (AppUtils.isWebViewIntent(intent, o())) {
            intent.putExtra("failed_web_view", true);
        }
        super.a(intent);
    }
}
