/*
 * pathIds and pathNames form a stack from the starting folder down to the folder shown. Tapping a
 * row pushes that sub-folder and back pops one, and each change calls loadDirs to fetch the
 * listing of the folder now shown. dirIds and dirNames mirror the adapter rows of the latest
 * listing. moveHere sends one move request per entry and counts them in pendingMoves; the last one
 * to finish calls onMovesDone, which acts only if none failed. Every request goes to the group pan
 * with the intent's area fields when panType is the group pan, and to the personal pan otherwise.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.FileVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the folder to move the entries of "moveFileList" into. It starts in the folder
 * "currentPathId" of the personal or group pan ("panType"; the group pan is addressed by groupId,
 * or by user1/user2 for a one-to-one chat), lists its sub-folders (a tap goes into one, back goes
 * up) and moves every entry into the folder shown. Success closes the file screens on the
 * PanUtils stack and tells the lists with PanMoveSuccess.
 */
public class MoveFolderOrFileActivity extends NmafFragmentActivity {

    private String panType;
    /**
     * Never null after onCreate: a missing extra becomes an empty list, which moveHere then
     * refuses to act on.
     */
    private ArrayList<FileVO> moveList;
    private SnapTitleBar titleBar;
    private ArrayAdapter<String> adapter;
    /** The folders from the root view down to the one shown: ids and names. */
    private final List<String> pathIds = new ArrayList<String>();
    private final List<String> pathNames = new ArrayList<String>();
    /**
     * Ids and names of the rows now listed, in row order, so a tapped position indexes both.
     */
    private final List<String> dirIds = new ArrayList<String>();
    private final List<String> dirNames = new ArrayList<String>();
    /**
     * Count of move requests still running; while it is above zero, another tap on the move button
     * does nothing.
     */
    private int pendingMoves;
    /**
     * Set by any failing move; once set, the batch ends without closing the screen.
     */
    private boolean moveFailed;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_folder_or_file);
        panType = getIntent().getStringExtra(PanUtils.PAN_TYPE);
        moveList = (ArrayList<FileVO>) getIntent().getSerializableExtra(PanUtils.MOVE_FILE_LIST);
        if (moveList == null) {
            moveList = new ArrayList<FileVO>();
        }
        // The start folder sits at the bottom of the stack and is never popped, so the stack is
        // never empty.
        pathIds.add(getIntent().getStringExtra(PanUtils.CURRENT_PATH_ID));
        pathNames.add(getIntent().getStringExtra(PanUtils.CURRENT_PATH_NAME));

        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's back goes through onBackPressed, so it climbs one folder before
                // it closes the screen.
                onBackPressed();
            }
        });
        titleBar.setRightLayoutText(getString(R.string.move_file_here));
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHere();
            }
        });

        ListView listView = (ListView) findViewById(R.id.move_file_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Push the tapped folder; dirIds and dirNames hold the listing shown, so the
                // position indexes them.
                pathIds.add(dirIds.get(position));
                pathNames.add(dirNames.get(position));
                loadDirs();
            }
        });
        loadDirs();
    }

    private String currentPathId() {
        return pathIds.get(pathIds.size() - 1);
    }

    private boolean isGroupPan() {
        return PanUtils.GROUP_PAN.equals(panType);
    }

    private boolean isMoved(String dirId) {
        for (FileVO vo : moveList) {
            // Only folders being moved are matched, by id; files in the list never hide a row.
            if ("dir".equals(vo.getFileType()) && dirId.equals(vo.getId())) {
                return true;
            }
        }
        return false;
    }

    private void loadDirs() {
        // The title switches to the new folder's name before the request returns.
        titleBar.setTitle(pathNames.get(pathNames.size() - 1));
        RequestParams params = new RequestParams();
        params.put("parentId", currentPathId());
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // On an error code the rows from the previous listing stay on screen.
                if (!"0".equals(MyJsonUtils.getString(response, "errcode"))) {
                    SnapToast.showToast(getActivity(), MyJsonUtils.getString(response, "errmsg"));
                    return;
                }
                // The row lists are replaced only after a good reply, together with the adapter,
                // so they stay aligned.
                dirIds.clear();
                dirNames.clear();
                JSONArray dirs = MyJsonUtils.getJSONArray(response, "dir");
                // A missing "dir" array gives an empty listing.
                for (int i = 0; dirs != null && i < dirs.length(); i++) {
                    JSONObject dir = dirs.optJSONObject(i);
                    String dirId = MyJsonUtils.getString(dir, "id");
                    // A folder cannot be moved into itself.
                    if (!isMoved(dirId)) {
                        dirIds.add(dirId);
                        dirNames.add(MyJsonUtils.getString(dir, "name"));
                    }
                }
                adapter.clear();
                adapter.addAll(dirNames);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SnapToast.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        };
        // putArea adds the group or chat-user fields from this screen's intent; the personal pan
        // needs none.
        if (isGroupPan()) {
            PanUtils.putArea(getIntent(), params);
            SnapHttpClient.getPanGroup("filelist", params, handler);
        } else {
            SnapHttpClient.getPan("filelist", params, handler);
        }
    }

    private void moveHere() {
        // A tap is ignored while a batch is running or when there is nothing to move.
        if (pendingMoves > 0 || moveList.isEmpty()) {
            return;
        }
        // Set to the full count before any request starts; for example, 3 entries give 3, and the
        // third onFinish brings it to 0.
        pendingMoves = moveList.size();
        moveFailed = false;
        showLoading();
        for (FileVO vo : moveList) {
            RequestParams params = new RequestParams();
            params.put("pathId", currentPathId());
            // Folders are known by their id, files by their uid.
            params.put("id", "dir".equals(vo.getFileType()) ? vo.getId() : vo.getUid());
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    if (!"0".equals(MyJsonUtils.getString(response, "errcode"))) {
                        moveFailed = true;
                        SnapToast.showToast(getActivity(), MyJsonUtils.getString(response, "errmsg"));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    moveFailed = true;
                    SnapToast.showToast(getActivity(), R.string.request_error);
                }

                @Override
                public void onFinish() {
                    // Runs after both success and failure, so every request lowers the count once.
                    pendingMoves--;
                    if (pendingMoves == 0) {
                        onMovesDone();
                    }
                }
            };
            if (isGroupPan()) {
                PanUtils.putArea(getIntent(), params);
                SnapHttpClient.getPanGroup("move", params, handler);
            } else {
                SnapHttpClient.getPan("move", params, handler);
            }
        }
    }

    private void onMovesDone() {
        hideLoading();
        // On any failure only the loading is hidden and the screen stays open; the failing calls
        // have already shown their toasts.
        if (!moveFailed) {
            SnapToast.showToast(this, getString(R.string.move_file_success));
            // Closes the pan screens on PanUtils' stack and tells listeners, then this screen
            // finishes too.
            PanUtils.finishAllActivity(PanUtils.getActivityStacks());
            PanUtils.sendPanMoveSuccessMsg();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Pop one folder and list its parent; at the start folder, back leaves the screen.
        if (pathIds.size() > 1) {
            pathIds.remove(pathIds.size() - 1);
            pathNames.remove(pathNames.size() - 1);
            loadDirs();
        } else {
            super.onBackPressed();
        }
    }
}
