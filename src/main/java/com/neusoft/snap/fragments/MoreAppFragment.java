/*
 * Shows a list backed by AppListAdapter, with a header area that opens the drawer layout owned by
 * the host MainActivity.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.adapters.AppListAdapter;
import com.neusoft.snap.views.slidingmenu.DragLayout;

public class MoreAppFragment extends NmafBaseFragment {
    private RelativeLayout headLeftLayout;
    private ListView list;
    private DragLayout dl;
    private AppListAdapter adapter;
    private View view;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from whatever container later
        // hosts the returned view.
        view = inflater.inflate(R.layout.more_application, null);
        mainActivity = (MainActivity) getActivity();
        // The cast requires MainActivity as host; its drag layout is reused so a header tap slides
        // the shared drawer open.
        dl = mainActivity.dl;
        headLeftLayout = (RelativeLayout) view.findViewById(R.id.headLeftLayout);
        headLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dl.open();
            }
        });
        list = (ListView) view.findViewById(R.id.applist);
        adapter = new AppListAdapter(getActivity());
        list.setAdapter(adapter);
        return view;
    }
}
