/*
 * Shows one folder of a shared online disk, owned either by a group or by a pair of users, and
 * lets the user sort it, open batch operations, create folders and upload an image or a local file
 * into it. onCreate reads the scope from the intent and getAllCategory loads the folder into
 * mFileVOs, which is the list the GroupFileAdapter is built with. Uploads go through uploadFile,
 * whose callbacks toggle uploadFlag and the title bar and broadcast UploadProgressNotice events.
 * The UI event handlers at the end react to uploads, progress and folder changes made on other
 * screens, mostly by reloading the folder.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.GroupFileAdapter;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupFileActivity extends BaseFileListActivtiy {
    /**
     * Endpoint names handed to SnapHttpClient: fileListUrl lists a folder and uploadFileUrl
     * uploads a single file.
     */
    private String fileListUrl = "filelist";
    private String uploadFileUrl = "simpleupload";
    /**
     * Id of the folder being shown; "0" only until onCreate replaces it with the intent value. It
     * is sent as parentId for listings and as pathId for uploads.
     */
    private String currentPathId = "0";
    private PullToRefreshListViewGai mListView;
    private GroupFileAdapter categoryAdapter;
    /**
     * Rebuilt for every request, so a listing and an upload never share leftover keys.
     */
    private RequestParams params;
    private Context mContext;
    /**
     * Single list instance; it is refreshed with clear and addAll and sorted in place rather than
     * reassigned, and the adapter is constructed with this same reference.
     */
    private ArrayList<FileVO> mFileVOs = new ArrayList<>();
    private Dialog dlgLoading = null;
    private CategoryResponse categoryResponse;
    private LinearLayout operateLayout;
    SnapTitleBar titleBar = null;
    private String personalId;
    private String targetUserId;
    private String groupId;
    /**
     * Scope selector: "group" sends groupId with each request, and any other value sends
     * personalId and targetUserId as user1 and user2.
     */
    private String msgType;
    /**
     * True from an upload's onStart, or from a progress event, until success, failure or the
     * finish event resets it; while true, eventOnUploadFile ignores picks.
     */
    boolean uploadFlag = false;
    /**
     * Set when the local file browser is opened, so that only an UploadFile event following that
     * pick starts an upload; cleared as soon as one event is handled.
     */
    private boolean choosingFile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before initView uses currentPathName for the title. initView
        // must run before initListeners and the first load, which use the views, mContext and
        // dlgLoading that it sets up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_disk);
        personalId = getIntent().getStringExtra(PanUtils.PERSONAL_ID);
        targetUserId = getIntent().getStringExtra(PanUtils.TARGETUSER_ID);
        groupId = getIntent().getStringExtra(PanUtils.GROUP_ID);
        msgType = getIntent().getStringExtra(PanUtils.MESSAGE_TYPE);
        currentPathId = getIntent().getStringExtra(PanUtils.CURRENT_PATH_ID);
        currentPathName = getIntent().getStringExtra(PanUtils.CURRENT_PATH_NAME);
        initView();
        initListeners();
        // flag true makes the initial load show the loading dialog and create the adapter.
        getAllCategory(fileListUrl, currentPathId, true);
    }

    private void initView() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(currentPathName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGoBack();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        // mContext is used by the toasts and by the adapter created in later network callbacks.
        mContext = this;
        dlgLoading = new SnapLoadingDialog(this);
        mListView = (PullToRefreshListViewGai) findViewById(R.id.mListView);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        createTvView = (TextView) findViewById(R.id.tv_create);
        multiTvView = (TextView) findViewById(R.id.tv_multi);
        sortTvView = (TextView) findViewById(R.id.tv_sort);
    }

    private void initListeners() {
        //刷新
        mListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // flag false means no loading dialog, the existing adapter is reused, and
                // onRefreshComplete closes the pull gesture when the request ends.
                getAllCategory(fileListUrl, currentPathId, false);
            }
        });
        createTvView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateFolderActivity.class);
                intent.putExtra(PanUtils.CURRENT_PATH_ID, currentPathId);
                intent.putExtra(PanUtils.PAN_TYPE, PanUtils.GROUP_PAN);
                intent.putExtra(PanUtils.MESSAGE_TYPE, msgType);
                intent.putExtra(PanUtils.GROUP_ID, groupId);
                intent.putExtra(PanUtils.PERSONAL_ID, personalId);
                intent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                startActivity(intent);
            }
        });
        sortTvView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between time-descending and time-ascending, then sorts by the new value;
                // any other sortType value is left unchanged and is still applied by sortFileList.
                if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
                    sortType = PanUtils.SORT_TIME_ASC;
                } else if (sortType.equals(PanUtils.SORT_TIME_ASC)) {
                    sortType = PanUtils.SORT_TIME_DESC;
                }
                sortFileList();
            }
        });
        multiTvView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty folder has nothing to select, so the batch screen is not opened.
                if (mFileVOs.size() == 0) {
                    return;
                }
                Intent intent = new Intent(GroupFileActivity.this, MultiFileActivity.class);
                // The batch screen receives the current list plus the same scope extras, so its
                // operations target this folder and owner.
                intent.putExtra(PanUtils.MULTI_FILE_LIST, mFileVOs);
                intent.putExtra(PanUtils.CURRENT_PATH_NAME, currentPathName);
                intent.putExtra(PanUtils.PAN_TYPE, PanUtils.GROUP_PAN);
                intent.putExtra(PanUtils.CURRENT_PATH_ID, currentPathId);
                intent.putExtra(PanUtils.MESSAGE_TYPE, msgType);
                intent.putExtra(PanUtils.GROUP_ID, groupId);
                intent.putExtra(PanUtils.PERSONAL_ID, personalId);
                intent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                startActivity(intent);
            }
        });
    }

    //排序
    private void sortFileList() {
        // Returns while the list is empty or before any load has created the adapter, since there
        // is nothing to redraw. Sorting reorders mFileVOs in place, which is the list the adapter
        // was built with.
        if (mFileVOs.size() == 0) {
            return;
        }
        if (categoryAdapter == null) {
            return;
        }
        if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
            Collections.sort(mFileVOs, new CompareByDesc());
        } else if (sortType.equals(PanUtils.SORT_TIME_ASC)) {
            Collections.sort(mFileVOs, new CompareByAsc());
        }
        categoryAdapter.notifyDataSetChanged();
    }

    private void doGoBack() {
        finish();
    }

    //选择图片或文件上传
    private void showDialog() {
        final Dialog mDialog = new Dialog(this, R.style.TipDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_pan_upload);
        RelativeLayout rl_pic = (RelativeLayout) mDialog.findViewById(R.id.pan_upload_pic);
        RelativeLayout rl_file = (RelativeLayout) mDialog.findViewById(R.id.pan_upload_file);
        rl_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent();
                // Opens the local browser at the external storage root. The chosen path does not
                // come back through onActivityResult but as an UploadFile UI event handled in
                // eventOnUploadFile, which choosingFile gates.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("pathId", "0");
                intent.putExtra(PanUtils.FILE_PATH, Environment.getExternalStorageDirectory().getPath());
                intent.putExtra(PanUtils.FILE_NAME, "存储卡");
                intent.putExtra(PanUtils.IS_ROOT, true);
                intent.setClass(getActivity(), UploadLocalFileActivity.class);
                choosingFile = true;
                startActivity(intent);
            }
        });
        rl_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = null;
                // Before KitKat a generic image content request is used; later versions pick
                // straight from MediaStore images. Either way the result arrives in
                // onActivityResult with request code 2.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intent, 2);
            }
        });
        mDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        String strFilePath = data.getStringExtra("filePath");
                        if (NMafStringUtils.isEmpty(strFilePath)) {
                            Toast.makeText(this, "找不到文件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        uploadFile(uploadFileUrl, "0", new File(strFilePath));
                    }
                    break;
                case 2:
                    if (data == null) {
                        return;
                    }
                    Uri selectedImage = data.getData();
                    // The content Uri is turned into a filesystem path because uploadFile takes a
                    // File.
                    String strFilePath = MyFileUtils.getFilePathFromUri(selectedImage);
                    if (NMafStringUtils.isEmpty(strFilePath)) {
                        Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File mfile = new File(strFilePath);
                    // A sizeLimit of -1 turns off the quota check. Otherwise the file must fit in
                    // the space left: with sizeLimit 100, totalUsed 90 and a 20-byte image, 20 >
                    // 10, so it is refused. Both values come from the latest listing.
                    if (mfile.length() > sizeLimit - totalUsed && sizeLimit != -1) {
                        SnapToast.showToast(GroupFileActivity.this, getResources().getString(R.string.pan_out_of_limit));
                        return;
                    }
                    // A per-file cap applies on top of the quota.
                    if (mfile.length() > PanUtils.UPLOAD_FILE_MAX_SIZE) {
                        SnapToast.showToast(GroupFileActivity.this, getResources().getString(
                                R.string.pan_file_size_out_of_limit_cannot_upload));
                        return;
                    }
                    uploadFile(uploadFileUrl, currentPathId, new File(strFilePath));
                    break;
                default:
                    break;
            }
        }
    }

    //上传文件
    private void uploadFile(String url, String pathId, final File file) {
        // Checked before anything is built, so offline no callback runs and uploadFlag stays
        // unchanged.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(mContext, getResources().getString(R.string.please_check_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        params = new RequestParams();
        params.put("pathId", pathId);
        try {
            // Putting a File can throw FileNotFoundException when the file cannot be opened; the
            // upload is then abandoned with a toast.
            params.put("mfiles", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "找不到文件", Toast.LENGTH_SHORT).show();
            return;
        }
        if (msgType.equals("group")) {
            params.put("groupId", groupId);
        } else {
            params.put("user1", personalId);
            params.put("user2", targetUserId);
        }
        // One event object is reused for every progress broadcast and for the final finish
        // broadcast; its type key is overwritten each time.
        final UIEvent event = new UIEvent();
        event.setType(UIEventType.UploadProgressNotice);
        SnapHttpClient.postPanGruop(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Disabling the upload button keeps a second upload from starting while this one
                // runs.
                uploadFlag = true;
                titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.pan_upload_disable, null));
                titleBar.setRightLayoutEnabled(false);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // The guard keeps the percentage at 100 or below. The cast truncates, so 512 of
                // 2048 bytes shows 25 and 2047 of 2048 shows 99.
                if (bytesWritten <= totalSize) {
                    int progress = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                    titleBar.setTitle("上传" + String.valueOf(progress) + "%");
                    event.putData("type", PanUtils.UPLOAD_PROGRESS);
                    event.putData("progressMsg", "上传" + String.valueOf(progress) + "%");
                    // Goes to UploadProgressNotice handlers, eventOnUploadProgress among them,
                    // which set the same title again.
                    UIEventManager.getInstance().broadcast(event);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                String errcode;
                try {
                    errcode = response.getString("errcode");
                    String errmsg = response.getString("errmsg");
                    // The title bar is restored before errcode is checked, so it also resets on a
                    // server-side error. Only errcode "0" reloads the folder.
                    uploadFlag = false;
                    titleBar.setTitle(currentPathName);
                    titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.pan_upload, null));
                    titleBar.setRightLayoutEnabled(true);
                    if ("0".equals(errcode)) {
                        Toast.makeText(mContext, "文件上传保存成功",
                                Toast.LENGTH_SHORT).show();
                        // A full reload shows the new file and refreshes sizeLimit and totalUsed
                        // for the next size checks.
                        getAllCategory(fileListUrl, currentPathId, true);
                    } else {
                        Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                uploadFlag = false;
                titleBar.setTitle(currentPathName);
                titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.pan_upload, null));
                titleBar.setRightLayoutEnabled(true);
                Toast.makeText(mContext, "上传文件失败", Toast.LENGTH_SHORT).show();
                Log.e("wm_upload", "/" + error);
            }

            @Override
            public void onFinish() {
                // Sent after success or failure. eventOnUploadProgress then resets uploadFlag and
                // the title bar, which also covers a response whose JSON parsing failed before the
                // reset in onSuccess.
                event.putData("type", PanUtils.UPLOAD_FINISH);
                UIEventManager.getInstance().broadcast(event);
            }

        });

    }

    /**
     * flag separates a full load (true: loading dialog, adapter rebuilt) from a pull-to-refresh
     * (false: no dialog, adapter reused, refresh gesture closed in onFinish).
     */
    private void getAllCategory(String url, String currentDirId, final boolean flag) {
        if (!CheckNetUtil.isNetworkAvailable()) {
            // Without this the pull-to-refresh header would stay open, because no request is sent
            // and so onFinish never runs.
            if (!flag) {
                mListView.onRefreshComplete();
            }
            Toast.makeText(mContext, getResources().getString(R.string.please_check_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        params = new RequestParams();
        params.put("parentId", currentDirId);
        if (msgType.equals("group")) {
            params.put("groupId", groupId);
        } else {
            params.put("user1", personalId);
            params.put("user2", targetUserId);
        }
        SnapHttpClient.getPanGroup(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (flag) {
                    dlgLoading.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                String errcode;
                try {
                    errcode = response.getString("errcode");
                    String errmsg = response.getString("errmsg");
                    if ("0".equals(errcode)) {
                        // These quota values feed the size checks in onActivityResult and
                        // eventOnUploadFile.
                        sizeLimit = MyJsonUtils.getLong(response, "sizeLimit");
                        totalUsed = MyJsonUtils.getLong(response, "totalUsed");
                        categoryResponse = new CategoryResponse();
                        categoryResponse.parseJson(response);
                        mFileVOs.clear();
                        mFileVOs.addAll(categoryResponse.getmFileVOs());
                        // Sorted by FileVO's natural ordering, not by sortType; a chosen direction
                        // is reapplied only when the sort control is pressed again.
                        Collections.sort(mFileVOs);//排序
                        if (flag) { //初始化
                            // A full load always replaces the adapter, even when one already
                            // exists.
                            categoryAdapter = new GroupFileAdapter(mContext, mFileVOs, msgType, personalId, targetUserId, groupId);
                            mListView.setAdapter(categoryAdapter);
                        } else {
                            // A refresh can complete before any full load has succeeded, so the
                            // adapter may still be missing here.
                            if (categoryAdapter == null) {
                                categoryAdapter = new GroupFileAdapter(mContext, mFileVOs, msgType, personalId, targetUserId, groupId);
                                mListView.setAdapter(categoryAdapter);
                                categoryAdapter.notifyDataSetChanged();
                            } else {
                                categoryAdapter.notifyDataSetChanged();
                            }
                        }

                    } else {
                        Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(mContext, "获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Dismissed on every finish, including refreshes where it was never shown.
                dlgLoading.dismiss();
                if (!flag) {
                    mListView.onRefreshComplete();
                }
            }
        });

    }

    //上传文件
    @UIEventHandler(UIEventType.UploadFile)
    public void eventOnUploadFile(UIEvent uiEvent) {
        // Acts only on a pick started from this screen's file option, and only while no upload
        // runs. choosingFile is cleared before the size checks, so a refused file needs a new
        // pick.
        if (!uploadFlag && choosingFile) {
            choosingFile = false;
            Log.e("wm_pan", "Group uploadFile");
            String filePath = uiEvent.getString("filePath");
            File mfile = new File(filePath);
            // Same quota and per-file checks as the image path, where a sizeLimit of -1 means no
            // quota.
            if (mfile.length() > sizeLimit - totalUsed && sizeLimit != -1) {
                SnapToast.showToast(GroupFileActivity.this, getResources().getString(R.string.pan_out_of_limit));
                return;
            }
            if (mfile.length() > PanUtils.UPLOAD_FILE_MAX_SIZE) {
                SnapToast.showToast(GroupFileActivity.this, getResources().getString(
                        R.string.pan_file_size_out_of_limit_cannot_upload));
                return;
            }
            uploadFile(uploadFileUrl, currentPathId, new File(filePath));
        }
    }

    //创建文件夹成功
    @UIEventHandler(UIEventType.CreateFolderSuccess)
    public void eventOnCreateFolderSuccess(UIEvent uiEvent) {
        // Create, rename, move and batch delete done on other screens each end in a full reload of
        // this folder, so the list and quota figures catch up.
        Log.e("wm_pan", "CreateFolderSuccess");
        getAllCategory(fileListUrl, currentPathId, true);
    }

    //重命名成功
    @UIEventHandler(UIEventType.RenameFileSuccess)
    public void eventOnRenameFileSuccess(UIEvent uiEvent) {
        Log.e("wm_pan", "RenameFolderSuccess");
        getAllCategory(fileListUrl, currentPathId, true);
    }

    //移动成功
    @UIEventHandler(UIEventType.PanMoveSuccess)
    public void eventOnPanMoveSuccess(UIEvent uiEvent) {
        Log.e("wm_pan", "MoveSuccess");
        getAllCategory(fileListUrl, currentPathId, true);
    }

    //删除成功
    @UIEventHandler(UIEventType.MultiDeleteFileSuccess)
    public void eventOnMultiDeleteFileSuccess(UIEvent uiEvent) {
        Log.e("wm_pan", "MultiDeleteFileSuccess");
        getAllCategory(fileListUrl, currentPathId, true);
    }

    @UIEventHandler(UIEventType.UploadProgressNotice)
    public void eventOnUploadProgress(UIEvent uiEvent) {
        // Mirrors the upload callbacks so the title bar follows any UploadProgressNotice
        // broadcast, including the ones uploadFile sends. Other type values are ignored.
        int type = uiEvent.getInt("type");
        if (type == PanUtils.UPLOAD_FINISH) {
            uploadFlag = false;
            titleBar.setTitle(currentPathName);
            titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
            titleBar.setRightLayoutEnabled(true);
        } else if (type == PanUtils.UPLOAD_PROGRESS) {
            String progressMsg = uiEvent.getString("progressMsg");
            uploadFlag = true;
            titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload_disable, null));
            titleBar.setRightLayoutEnabled(false);
            titleBar.setTitle(progressMsg);
        }
    }
}
