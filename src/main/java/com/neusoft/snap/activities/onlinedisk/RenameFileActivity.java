/*
 * onCreate reads the entry and the pan type from the intent and prefills the editor with the
 * current name. The save button runs rename, which sends one request and leaves the screen only on
 * a success code. The request carries the entry's key, its file type and the trimmed new name, and
 * goes to the group or personal pan like the other pan screens.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

import org.json.JSONObject;

/**
 * Renames the folder or file of the extra "fileVO" on the personal or group pan ("panType"); on a
 * group pan the extras name the group or the chat's two users, as for a move. On success the open
 * file lists hear RenameFileSuccess and reload.
 */
public class RenameFileActivity extends NmafFragmentActivity {

    /**
     * Read once in onCreate; both the prefill and the request use it, so the extra must be
     * present.
     */
    private FileVO fileVO;
    private String panType;
    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_file);
        fileVO = (FileVO) getIntent().getSerializableExtra(PanUtils.FILE_VO);
        panType = getIntent().getStringExtra(PanUtils.PAN_TYPE);

        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.rename_file_title));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutText(getString(R.string.rename_file_save));
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rename();
            }
        });
        etName = (EditText) findViewById(R.id.rename_file_name);
        etName.setText(fileVO.getName());
    }

    /**
     * True only for the type string "dir"; any other type counts as a file.
     */
    private boolean isDir() {
        return "dir".equals(fileVO.getFileType());
    }

    private void rename() {
        // Trimmed before both the check and the send, so "  a  " is saved as "a" and a name of
        // only spaces is refused.
        String newName = etName.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            SnapToast.showToast(this, getString(R.string.rename_file_empty));
            return;
        }
        RequestParams params = new RequestParams();
        // Folders are known by their id, files by their uid, as in the pan's other calls.
        params.put("id", isDir() ? fileVO.getId() : fileVO.getUid());
        // The type is sent exactly as stored in the FileVO.
        params.put("fileType", fileVO.getFileType());
        params.put("name", newName);
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Success broadcasts first so the lists reload, then closes; an error code keeps
                // the editor open for another try.
                if ("0".equals(MyJsonUtils.getString(response, "errcode"))) {
                    PanUtils.sendRenameFileSuccessMsg();
                    finish();
                } else {
                    SnapToast.showToast(getActivity(), MyJsonUtils.getString(response, "errmsg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure keeps the screen open with the typed name still in the editor.
                SnapToast.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        };
        // Group pan requests also carry the area fields from this screen's intent.
        if (PanUtils.GROUP_PAN.equals(panType)) {
            PanUtils.putArea(getIntent(), params);
            SnapHttpClient.getPanGroup("rename", params, handler);
        } else {
            SnapHttpClient.getPan("rename", params, handler);
        }
    }
}
