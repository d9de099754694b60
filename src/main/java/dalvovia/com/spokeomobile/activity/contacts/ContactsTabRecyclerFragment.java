package dalvovia.com.spokeomobile.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.y;
import androidx.recyclerview.widget.RecyclerView;

import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.viewmodel.ContactsTabViewModel;

/**
 * Base for contacts tabs backed by a RecyclerView. It passes ContactsTabViewModel's scroll
 * position to a host that implements ScrollPositionListener.
 */
public abstract class ContactsTabRecyclerFragment extends Fragment
{
    /**
     * Held so the same listener instance can be removed in W().
     */
    private RecyclerView.t scrollListener;
    private ContactsTabViewModel viewModel;

    private void observeViewModel() {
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
        if (getRecyclerView() != null) {
            getRecyclerView().b(scrollListener);
        }
    }

    @Override
    public void c(Bundle savedInstanceState)
    {
        super.c(savedInstanceState);
        this.viewModel = y.b(this).a(ContactsTabViewModel.class);
        observeViewModel();
    }

    /**
     * May return null. Adding and removing the scroll listener is skipped in that case.
     */
    abstract RecyclerView getRecyclerView();

    /**
     * Uses the host BaseActivity's instance when there is one; otherwise a new AnalyticsUtils on
     * each call. Returns null when o() is null.
     */
    public AnalyticsUtils getAnalytics(){
        if (h() instanceof BaseActivity) {
            return ((BaseActivity)h()).getAnalytics();

        } else if (o() != null) {
            return new AnalyticsUtils(o());
        }
        return null;
    }


    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        if (getRecyclerView() != null) {
            getRecyclerView().a(scrollListener = new RecyclerView.t(){
                @Override
                public void a(RecyclerView recyclerView, int newState) {
                    super.a(recyclerView, newState);
                    viewModel.setItemCount(newState);
                }

                @Override
                public void a(RecyclerView recyclerView, int dx, int dy) {
                    super.a(recyclerView, dx, dy);
                    viewModel.onScrolled(dy);
                }
            });
        }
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
