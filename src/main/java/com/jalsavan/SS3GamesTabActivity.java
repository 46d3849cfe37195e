/*
 * A Fragment shown for one group position among tabs, whose groups come from a position-to-group
 * map held in Cache. When it becomes visible it stores that position's group as the active group.
 * It may then start an asynchronous games request that carries the position and reports back to
 * the host activity. Resume and pull-to-refresh also start that request, and the position is
 * chosen only in the constructors.
 */
package com.jalsavan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.baoyz.widget.PullRefreshLayout;

public class SS3GamesTabActivity extends Fragment {

    /**
     * Stays -1 when the no-argument constructor finds no cached group matching the active group,
     * and -1 is then still sent as the request position.
     */
    private int position = -1;
    private boolean isTab = true;
    private static int ASYNC_GET_GAMES = -1;

    /**
     * Scans positions from 0 upward and keeps the first one whose cached group equals the stored
     * active group.
     */
    public SS3GamesTabActivity() {
        ArrayMap<Integer,Integer> groupsByPosition = Cache.retrieveGroupsByPosition();

        for (int i = 0; i  < groupsByPosition.size(); i++) {
            if (groupsByPosition.get(i).intValue() == LocalStorage.getActiveGroup()) {
                this.position = i;
                isTab = groupsByPosition.containsKey(i);
                break;
            }
        }
    }

    /**
     * When the given position has no cached group, isTab becomes false, and onCreateView then
     * returns no view.
     */
    public SS3GamesTabActivity(int position) {
        ArrayMap<Integer,Integer> groupsByPosition = Cache.retrieveGroupsByPosition();
        this.position = position;
        isTab = groupsByPosition.containsKey(position);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser) {
        	ArrayMap<Integer,Integer> groupsByPosition = Cache.retrieveGroupsByPosition();
        	// The active group changes only for a position that exists in the cache; otherwise the
        	// previous active group is kept.
        	if (groupsByPosition.containsKey(position)) {
        		L.debug("position onCreateView " + position + " " + groupsByPosition.get(position));
        		LocalStorage.setActiveGroup(groupsByPosition.get(position));        		
        	}

        	Bundle data = new Bundle();
        	data.putInt("position", position);

        	if (Cache.isTimeForGameUpdate(position)) {
        	    if (this.getActivity() != null)
                {
                    // The host activity is cast to the completion callback, so it must implement
                    // AsyncApiCallOnTaskCompleted or a ClassCastException follows.
                    AsyncApiCall task = new AsyncApiCall(ASYNC_GET_GAMES, data, (AsyncApiCallOnTaskCompleted) getActivity(), true);
                    task.execute(WebApi.getGames());
                }
        	}
        	L.debug("setUserVisibleHint " + position + " " + groupsByPosition.get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a fragment whose user-visible hint is set refetches on resume, so hidden fragments
        // start no request.
        if (!this.getUserVisibleHint()) {
            return;
        }

        Bundle data = new Bundle();
        data.putInt("position", position);

        AsyncApiCall task = new AsyncApiCall(ASYNC_GET_GAMES, data, (AsyncApiCallOnTaskCompleted) getActivity(), true);
        task.execute(WebApi.getGames());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = null;
    	
    	if (isTab)
    	{

            parentView = inflater.inflate(R.layout.ss3_tab, container, false);

            Tools.fixSocialLayout(parentView.findViewById(R.id.socialLayout), getActivity());

            final PullRefreshLayout layout = (PullRefreshLayout) parentView.findViewById(R.id.swipeRefreshLayout);
            layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // reload games, stop the refresh indicator after 5 seconds
                    Bundle data = new Bundle();
                    data.putInt("position", position);
                    AsyncApiCall task = new AsyncApiCall(ASYNC_GET_GAMES,data, (AsyncApiCallOnTaskCompleted)getActivity(), false);
                    task.execute(WebApi.getGames());

                    // The indicator is cleared after a fixed 5000 ms, whether or not the request
                    // has finished by then.
                    layout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.setRefreshing(false);
                        }
                    }, 5000);
                }
            });

    	}
        return parentView;
    }

}
