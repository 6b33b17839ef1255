/*
 * Swaps the main content area among four fragments from the side menu's buttons. Each menu click
 * builds a new fragment and replaces whatever is shown, so a fragment's state is not kept between
 * switches. dl is public so that fragments can reach the drag layout.
 */
package com.neusoft.snap.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.DepartmentFragment;
import com.neusoft.snap.fragments.GroupsFragment;
import com.neusoft.snap.fragments.ImListFragment;
import com.neusoft.snap.fragments.MoreAppFragment;
import com.neusoft.snap.views.slidingmenu.DragLayout;

/**
 * Side-menu host: the menu under the DragLayout picks which of the conversations, departments,
 * groups and more-apps fragments fills the main view. The fragments open the menu through dl.
 */
public class MainActivity extends NmafFragmentActivity implements View.OnClickListener {

    public DragLayout dl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dl = (DragLayout) findViewById(R.id.main_drag_layout);
        findViewById(R.id.main_menu_im).setOnClickListener(this);
        findViewById(R.id.main_menu_dept).setOnClickListener(this);
        findViewById(R.id.main_menu_groups).setOnClickListener(this);
        findViewById(R.id.main_menu_apps).setOnClickListener(this);
        // On re-creation the fragment manager restores the last shown fragment, so the default
        // conversation list is added only on a fresh start.
        if (savedInstanceState == null) {
            show(new ImListFragment());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_menu_im) {
            show(new ImListFragment());
        } else if (id == R.id.main_menu_dept) {
            show(new DepartmentFragment());
        } else if (id == R.id.main_menu_groups) {
            show(new GroupsFragment());
        } else if (id == R.id.main_menu_apps) {
            show(new MoreAppFragment());
        }
    }

    /**
     * replace removes the current fragment from main_content before adding the new one; commit
     * runs the change asynchronously.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment).commit();
    }
}
