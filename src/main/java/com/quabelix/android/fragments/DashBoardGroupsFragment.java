/*
 * Lists dashboard groups fetched once from the server, showing a progress stub until the first
 * response is delivered, and lets an options-menu item slide the whole fragment view up out of
 * sight or back down. The request is issued from onPerformApiRequest when the API becomes
 * available. The resumed delivery marks the request complete, fills the adapter on success, and
 * calls updateViewState to switch between list and progress stub. Because the instance is
 * retained, the adapter, the response and the closed flag survive view recreation, and
 * onCreateView reapplies them to the new views.
 */
package com.quabelix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.objects.DashboardGroup;
import com.quabelix.android.services.ServerTalk;

import java.util.Arrays;

public class DashBoardGroupsFragment extends ApiRequestFragment implements ObjectAdapter.ViewRenderer<DashboardGroup>,
        Animation.AnimationListener {

    /// UI
    private ListView mGroups;
    /**
     * Created with this fragment as renderer, so renderView draws each row.
     */
    private ObjectAdapter<DashboardGroup> mAdapter;
    /**
     * Last successful response; it is replaced only by a response with an OK status.
     */
    private ServerTalk.DashboardGroupsResponse mResponse;
    private View mProgress;
    // Dashboard visibility
    private Animation mSlideUpAnimation;
    private Animation mSlideDownAnimation;
    /**
     * Whether the view is slid away; onCreateView reads it to restore hidden state without
     * animation.
     */
    private boolean mDashboardClosed;
    /// Current state
    private boolean mRequestCompleted;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAdapter = new ObjectAdapter<>(this);
        mSlideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        // Only the slide-up animation has a listener, since the view must be hidden after it ends;
        // the slide-down needs none because the view is made visible before it starts.
        mSlideUpAnimation.setAnimationListener(this);
        mSlideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
    }

    @Override
    protected void onPerformApiRequest(final ServerTalk.WebApi api) {
        api.requestDashboardGroups(this);
    }

    @Override
    protected void onServerResponseReceivedWhenResumed(final ServerTalk.WebApiMethod method, final boolean hasResponse,
                                                       final ServerTalk.ResponseContent responseContent) {
        // Set even for failures or missing responses, so the progress stub is always replaced by
        // the list, which then keeps its earlier contents or stays empty.
        mRequestCompleted = true;
        // hasResponse is tested first so responseContent is not used when no response came back;
        // the cast assumes the dashboard-groups request yields this type.
        if (hasResponse && responseContent.isStatusOK()) {
            mResponse = (ServerTalk.DashboardGroupsResponse) responseContent;
            mAdapter.setRange(Arrays.asList(mResponse.getGroups()));
        }
        // Safe to touch the views here because delivery happens only while resumed, which is after
        // onCreateView has set them.
        updateViewState();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dashboard_groups, container, false);
        mGroups = (ListView) view.findViewById(R.id.dashboard_groups);
        mProgress = view.findViewById(R.id.progress_stub);
        mGroups.setAdapter(mAdapter);
        // Recreated views start from the stored state, so a completed request shows the list right
        // away.
        updateViewState();
        if (mDashboardClosed) {
            view.setVisibility(View.GONE);
        }
        return view;
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dashboard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass result is returned only for items this method does not handle.
        final boolean supportResult = super.onOptionsItemSelected(item);
        final int id = item.getItemId();
        if (id == R.id.mi_open_close_dashboard) {
            final View view = getView();
            if (!mDashboardClosed) {
                mDashboardClosed = true;
                // The view stays visible while sliding up; onAnimationEnd hides it afterwards.
                view.startAnimation(mSlideUpAnimation);
            } else {
                mDashboardClosed = false;
                // The view must be made visible before the slide-down starts, otherwise the
                // animation would not be seen.
                view.setVisibility(View.VISIBLE);
                view.startAnimation(mSlideDownAnimation);
            }
            return true;
        }
        return supportResult;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Identity comparison tells the slide-up apart from the slide-down, which leaves the view
        // visible.
        if (animation == mSlideUpAnimation) {
            getView().setVisibility(View.GONE);
        }

    }

    /**
     * Exactly one of the list and the progress stub is visible at a time, chosen by whether any
     * response has been handled.
     */
    private void updateViewState() {
        if (mRequestCompleted) {
            mGroups.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        } else {
            mGroups.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View renderView(final DashboardGroup object, final int position, final View convertView, final ViewGroup parent) {
        final TextView view;
        // A recycled row is reused as is, so the dashboard_group layout's root must be a TextView
        // for both branches.
        if (convertView != null) {
            view = (TextView) convertView;
        } else {
            view = (TextView) getActivity().getLayoutInflater().inflate(R.layout.dashboard_group, parent, false);
        }
        view.setText(object.getName());
        // getColor is used directly as a color int for the row background.
        view.setBackgroundColor(object.getColor());
        return view;
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

}
