package com.zenvalix.x318.activity.roadbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseFragment;
import com.zenvalix.x318.activity.person.LineListFragment;
import com.zenvalix.x318.utils.UserSession;

/**
 * TweetActivity's road-book tab: a search field that opens SearchRoadBookActivity (road books of
 * every user, by title or "#" number), and below it the signed-in user's own road books. The list
 * is a LineListFragment made as LineActivity makes one, with no back button, since this is a tab
 * of the main screen.
 */
public class RoadBookFragment extends BaseFragment {

    public RoadBookFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.roadbook_fragment_road_book, container, false);
        root.findViewById(R.id.roadbook_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchRoadBookActivity.class));
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the list, so it is added only once.
        if (getChildFragmentManager().findFragmentById(R.id.roadbook_list_container) == null) {
            LineListFragment list = LineListFragment.newInstance(false,
                    UserSession.getInstance().getUserId(), false, false);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.roadbook_list_container, list)
                    .commit();
        }
    }
}
