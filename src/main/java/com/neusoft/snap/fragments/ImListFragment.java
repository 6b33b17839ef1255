/*
 * Shows the recent-contacts list read from the local contacts database and keeps it current by
 * polling. onCreateView builds the header and list, fills the shared list once, and starts a
 * Timer. The Timer first fires after 500 ms and then every 2000 ms, posting message 1 to the
 * handler. On the main thread the handler reloads the list, notifies the adapter and resizes the
 * ListView; notifyAdapter triggers the same refresh on demand. onDestroyView stops the timer and
 * drops queued refreshes. Both left header controls hide the keyboard and open the host activity's
 * drag layout.
 */
package com.neusoft.snap.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.beans.db.RecentContactsEntity;
import com.neusoft.nmaf.im.db.DbContactsHelper;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.adapters.ImListAdapter;
import com.neusoft.snap.utils.ServiceUtil;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.slidingmenu.DragLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImListFragment extends NmafBaseFragment implements View.OnClickListener {

    private RelativeLayout leftLayout;
    private ImageView headMidArrow;
    private TextView headMidTxt;
    private Button headRightBtn;
    private Button headLeftBtn;
    private DragLayout dl;
    private ImListAdapter adapter;
    /**
     * The adapter holds this same instance, so refreshes must change its contents in place and
     * never replace the reference.
     */
    private List<RecentContactsEntity> list = new ArrayList<RecentContactsEntity>();
    private ListView listView;
    private EditText imSearchEdt;
    InputMethodManager imm;
    MainActivity mainActivity;
    View view;
    private LinearLayout departLout;
    private LinearLayout groupLout;
    private Timer timer;
    private TimerTask task;
    /**
     * Created with the no-arg constructor while the fragment is constructed, so it binds to that
     * thread's looper and handleMessage runs there, not on the Timer thread; what == 1 is the only
     * message acted on.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Clearing before addAll stops each 2-second poll from appending duplicates;
                    // e.g. 3 stored contacts stay 3 rows rather than growing to 6, 9, and so on.
                    list.clear();
                    list.addAll(DbContactsHelper.getRencentContacts());
                    adapter.notifyDataSetChanged();
                    // Re-measured after each reload because the computed height depends on the
                    // current row count.
                    Utils.setListViewHeightBasedOnChildren(listView);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.im_list, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews(view);
        // Order matters: getMessage must create the adapter before any handler refresh can
        // dereference it, and initTimer must build timer and task before schedule uses them.
        getMessage();
        initTimer();
        timer.schedule(task, 500, 2000);
        return view;
    }

    private void initViews(View view) {
        // The cast assumes the host is MainActivity; its shared dl field is the drawer that the
        // header clicks open.
        this.mainActivity = (MainActivity) getActivity();
        this.dl = mainActivity.dl;
        leftLayout = (RelativeLayout) view.findViewById(R.id.headLeftLayout);
        leftLayout.setOnClickListener(this);
        headLeftBtn = (Button) view.findViewById(R.id.headLeftBtn);
        headLeftBtn.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.imList);
        headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
        headMidTxt.setText(getResources().getString(R.string.im_page_title));
        headMidArrow = (ImageView) view.findViewById(R.id.headMidArrow);
        headMidArrow.setVisibility(View.INVISIBLE);
        headRightBtn = (Button) view.findViewById(R.id.headRightBtn);
        imSearchEdt = (EditText) view.findViewById(R.id.imSearchEdt);
        departLout = (LinearLayout) view.findViewById(R.id.deptImLout);
        groupLout = (LinearLayout) view.findViewById(R.id.groupImLout);
        groupLout.setOnClickListener(this);
        departLout.setOnClickListener(this);
        // Pending notifications are cleared each time this list view is built.
        ServiceUtil.clearNotification(mainActivity);
    }

    private void getMessage() {
        list.addAll(DbContactsHelper.getRencentContacts());
        adapter = new ImListAdapter(mainActivity, list);
        listView.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(listView);
    }

    private void initTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so it only posts a message and leaves all list
                // and view work to the handler.
                handler.sendEmptyMessage(1);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both header targets do the same thing; the search field's window token lets the keyboard
        // be hidden whatever view has focus.
        if (id == R.id.headLeftLayout) {
            imm.hideSoftInputFromWindow(imSearchEdt.getWindowToken(), 0);
            dl.open();
        } else if (id == R.id.headLeftBtn) {
            imm.hideSoftInputFromWindow(imSearchEdt.getWindowToken(), 0);
            dl.open();
        }
    }


    @Override
    public void onDestroyView() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, and onCreateView builds a fresh one
            // through initTimer.
            timer.cancel();
            timer = null;
        }
        // Drops refreshes already queued so that none runs after the view is gone.
        handler.removeMessages(1);
        super.onDestroyView();
    }

    /**
     * Gives other classes an immediate refresh through the same handler path the timer uses.
     */
    public void notifyAdapter() {
        handler.sendEmptyMessage(1);
    }
}
