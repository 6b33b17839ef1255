/*
 * Lets the user tick colleagues from the full colleague list and hands the choice back to the
 * caller. onCreate sets the title by role and starts loadColleagues. The response fills colleagues
 * and a parallel list of names for a multiple-choice list, then ticks the rows whose userId is in
 * the role's SnapApplication list. save reads the ticked positions back against colleagues, stores
 * them in that same SnapApplication list and returns them. Every role check goes through
 * isPlayers, so the title, the preselection and the stored list refer to the same role.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.vo.ContactsInfoVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks colleagues for a project: "from" 2 the participants, 3 the reporters. The colleagues
 * already chosen for that role (SnapApplication's players or reporters list) start ticked.
 * Saving keeps the choice in that list and returns the ids as "id" and the names as "name",
 * comma-separated.
 */
public class ShowPersonActivity extends NmafFragmentActivity implements View.OnClickListener {

    /**
     * Also the default for a missing "from" extra, so without it the screen works on participants.
     * Any value other than 2 means reporters.
     */
    private static final int FROM_PLAYERS = 2;

    private ListView listView;
    /**
     * Row i of the list is colleagues.get(i). Names are added in the same loop step, and both save
     * and the preselection rely on that.
     */
    private final List<ContactsInfoVO> colleagues = new ArrayList<ContactsInfoVO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_show_person);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(isPlayers()
                ? R.string.show_person_players : R.string.show_person_reporters);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(this);
        TextView tvSave = (TextView) findViewById(R.id.pingan_head_txt_right);
        tvSave.setText(R.string.show_person_save);
        tvSave.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.pingan_act_show_person_lv);
        // Multiple choice lets ListView track the ticks itself, and save reads them with
        // isItemChecked instead of keeping its own set.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        loadColleagues();
    }

    private boolean isPlayers() {
        return getIntent().getIntExtra("from", FROM_PLAYERS) == FROM_PLAYERS;
    }

    private List<ContactsInfoVO> chosenList() {
        return isPlayers() ? SnapApplication.getPlayersList() : SnapApplication.getReportManList();
    }

    private void loadColleagues() {
        SnapHttpClient.get("colleague/all/obtain", null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // A missing result or members array gives an empty list. Nothing can then be
                // ticked, and save reports that none are chosen.
                JSONArray members = MyJsonUtils.getJSONArray(MyJsonUtils.getJSONObject(response, "result"), "members");
                List<String> names = new ArrayList<String>();
                colleagues.clear();
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    ContactsInfoVO vo = new ContactsInfoVO();
                    vo.setUserId(MyJsonUtils.getString(member, "userId"));
                    vo.setUserName(MyJsonUtils.getString(member, "userName"));
                    colleagues.add(vo);
                    names.add(vo.getUserName());
                }
                // The adapter must be set before setItemChecked. Each response replaces it, so
                // ticks from an earlier load do not carry over.
                listView.setAdapter(new ArrayAdapter<String>(ShowPersonActivity.this,
                        android.R.layout.simple_list_item_multiple_choice, names));
                // Matches by userId rather than by position, because the stored list holds objects
                // from an earlier load. Example: if the stored ids are A and C and the loaded
                // order is C, B, A, rows 0 and 2 are ticked. A stored id that is no longer on the
                // server ticks nothing.
                for (ContactsInfoVO chosen : chosenList()) {
                    for (int i = 0; i < colleagues.size(); i++) {
                        if (TextUtils.equals(chosen.getUserId(), colleagues.get(i).getUserId())) {
                            listView.setItemChecked(i, true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pingan_head_left_lin) {
            onBackPressed();
        } else if (id == R.id.pingan_head_txt_right) {
            save();
        }
    }

    private void save() {
        List<ContactsInfoVO> chosen = new ArrayList<ContactsInfoVO>();
        List<String> ids = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < colleagues.size(); i++) {
            if (listView.isItemChecked(i)) {
                chosen.add(colleagues.get(i));
                ids.add(colleagues.get(i).getUserId());
                names.add(colleagues.get(i).getUserName());
            }
        }
        // With nothing ticked, the stored list and the result stay unchanged and the screen stays
        // open.
        if (chosen.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.show_person_none, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPlayers()) {
            SnapApplication.setPlayersList(chosen);
        } else {
            SnapApplication.setReportManList(chosen);
        }
        Intent data = new Intent();
        // Ids and names are joined in the same row order, so the n-th id belongs to the n-th name,
        // e.g. "id1,id3" with "name1,name3".
        data.putExtra("id", TextUtils.join(",", ids));
        data.putExtra("name", TextUtils.join(",", names));
        setResult(RESULT_OK, data);
        finish();
    }
}
