/*
 * Shows a list of disk entries passed in by the caller and lets the user pick several of them,
 * then move the picked entries to another folder or delete them in one batch. The selection lives
 * in selectedMemberList. The title-bar toggle, the row click listeners and the adapter's icon
 * logic all read or change that list. After each change, updateSelectMemberList enables or
 * disables the move and delete buttons. Pull-to-refresh reloads the current folder from the server
 * into the same mFileVOs list the adapter displays. Whether requests go to the personal or the
 * group endpoints depends on panType.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapAlertDialog;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件多选界面
 */
public class MultiFileActivity extends BaseFileListActivtiy {

    private SnapTitleBar titleBar = null;// 头标题

    private Dialog dlgLoading = null;// 正在加载框
    private PullToRefreshListViewGai mListView; // 下拉列表控件

    /**
     * Relative endpoint name; getAllCategory appends it to the personal or group base URL chosen
     * by panType.
     */
    private String fileListUrl = "filelist"; // 文件列表请求地址
    private String moveUrl = "move"; // 资料库移动请求url
    private String uId; // 待移动的文件或文件夹的uid
    /**
     * Starts as "0", but onCreate overwrites it with the intent extra, so it ends up null if the
     * caller sent no path id.
     */
    private String currentPathId = "0"; // 文件或文件夹当前所在路径ID
    private String targetPathId; // 文件或文件夹要移动到的路径ID
    private String currentPathName; // 文件或文件夹当前所在路径名称
    private String panType; // 文件或文件夹所在组的类型，是组资料库还是个人资料柜
    private MyAdapter categoryAdapter; // 数据显示适配器
    private CategoryResponse categoryResponse;
    /**
     * The same list object is handed to MyAdapter, so sorting or refilling it in place changes
     * what the adapter shows without building a new adapter.
     */
    private ArrayList<FileVO> mFileVOs = new ArrayList<FileVO>();

    private ArrayList<FileVO> multiMemberList = new ArrayList<FileVO>();
    /**
     * Only entries the current user created, published or owns can get in here, because other rows
     * get NoAuthOrityListener instead of the toggle listener. A non-empty list is what enables the
     * move and delete buttons.
     */
    private ArrayList<FileVO> selectedMemberList = new ArrayList<FileVO>();// 已选择的文件列表
    private TextView tvMove;
    private TextView tvDelete;
    /**
     * Tracks which way the title-bar button acts next: true means the next tap clears the
     * selection, false means it selects every owned entry. Row taps do not change it.
     */
    private boolean allSelectFlag = false;
    /**
     * Relative endpoint names for the two batch-delete calls; deleteFileFromPan sends the folder
     * request first and the file request second.
     */
    private String mdeleteDirUrl = "mdeletedir";
    private String mdeleteUrl = "mdelete";

    /**
     * groupId, personalId, targetUserId and msgType are read from the intent only to be passed on:
     * into the group list query in getAllCategory and into the extras of the move screen.
     */
    private String groupId;
    private String personalId;
    private String targetUserId;
    private String msgType;
    /**
     * Created once on first use by NoAuthOrityListener and reused for every later row tap.
     */
    private SnapAlertDialog dlgAlert;

    /**
     * Reads every setting from the intent before initView, because the listeners set up there read
     * panType, currentPathName and the other fields. If no file list was passed, no adapter is
     * attached until a pull-to-refresh creates one in getAllCategory.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_file);
        currentPathId = getIntent().getStringExtra(PanUtils.CURRENT_PATH_ID);
        currentPathName = getIntent().getStringExtra(PanUtils.CURRENT_PATH_NAME);
        panType = getIntent().getStringExtra(PanUtils.PAN_TYPE);
        mFileVOs = (ArrayList<FileVO>) getIntent().getSerializableExtra(PanUtils.MULTI_FILE_LIST);
        msgType = getIntent().getStringExtra(PanUtils.MESSAGE_TYPE);
        personalId = getIntent().getStringExtra(PanUtils.PERSONAL_ID);
        targetUserId = getIntent().getStringExtra(PanUtils.TARGETUSER_ID);
        groupId = getIntent().getStringExtra(PanUtils.GROUP_ID);
        initView();
        if (mFileVOs != null) {
            categoryAdapter = new MyAdapter(mFileVOs);
            mListView.setAdapter(categoryAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        dlgLoading = new SnapLoadingDialog(this);
        mListView = (PullToRefreshListViewGai) findViewById(R.id.mListView);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A pull-to-refresh reloads currentPathId with flag false. In that mode no loading dialog
        // is shown, and the list's refresh indicator is stopped when the request finishes.
        mListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllCategory(fileListUrl, currentPathId, false);
            }
        });

        // 初始化顶标题栏布局
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(currentPathName);

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doGoBack();
            }
        });
        // Does nothing when the list is empty or absent. Both branches clear the selection first,
        // so repeated taps never leave duplicates in selectedMemberList.
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileVOs != null && mFileVOs.size() > 0) {
                    if (allSelectFlag) {
                        allSelectFlag = false;
                        titleBar.setRightLayoutText("全选");
                        selectedMemberList.clear();
                        updateSelectMemberList();
                        categoryAdapter.notifyDataSetChanged();
                    } else {
                        allSelectFlag = true;
                        titleBar.setRightLayoutText("全不选");
                        selectedMemberList.clear();
                        // Adds only entries whose creator, publisher name or owner equals the
                        // current user id. For example, with three rows where only the second is
                        // owned, selectedMemberList ends with that one row.
                        for (FileVO fileVO : mFileVOs) {
                            if (NMafStringUtils.equals(fileVO.getCreator(),
                                    UserProfileManager.getInstance().getCurrentUserId())|| NMafStringUtils.equals(fileVO.getPublisherName(), UserProfileManager.getInstance().getCurrentUserId())||NMafStringUtils.equals(fileVO.getOwner(), UserProfileManager.getInstance().getCurrentUserId())) {
                                selectedMemberList.add(fileVO);
                            }
                        }
                        updateSelectMemberList();
                        categoryAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        tvMove = (TextView) findViewById(R.id.tvMove);
        tvMove.setTextColor(getResources().getColor(R.color.pan_unenable_gray));
        tvMove.setEnabled(false);
        tvMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the selection so the next screen gets a snapshot that later taps here
                // cannot change.
                ArrayList<FileVO> fileList = new ArrayList<FileVO>();
                fileList.addAll(selectedMemberList);
                Intent intent = new Intent(getActivity(), MoveFolderOrFileActivity.class);
                // Both disk types start the target picker at root folder "0", with a title that
                // depends on the type. panType must be non-null here, since equals is called on
                // it.
                if (panType.equals(PanUtils.GROUP_PAN)) {
                    intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
                    intent.putExtra(PanUtils.CURRENT_PATH_NAME,
                            getActivity().getString(R.string.share_group_file));
                } else if (panType.equals(PanUtils.PERSONAL_PAN)) {
                    intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
                    intent.putExtra(PanUtils.CURRENT_PATH_NAME,
                            getActivity().getString(R.string.myonlinedisk));
                }
                intent.putExtra(PanUtils.PAN_TYPE, panType);
                intent.putExtra(PanUtils.MOVE_FILE_LIST, fileList);
                intent.putExtra(PanUtils.MULTI_MODE, true);
                intent.putExtra(PanUtils.MESSAGE_TYPE, msgType);
                intent.putExtra(PanUtils.GROUP_ID, groupId);
                intent.putExtra(PanUtils.PERSONAL_ID, personalId);
                intent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                // Puts this activity on the PanUtils activity stack. moveFolderOrFile passes that
                // same stack to finishAllActivity after a move succeeds.
                PanUtils.addToActivityStacks((NmafFragmentActivity) getActivity());
                startActivity(intent);
            }
        });
        tvDelete = (TextView) findViewById(R.id.tvDelete);
        tvDelete.setTextColor(getResources().getColor(R.color.pan_unenable_gray));
        tvDelete.setEnabled(false);
        // Deletion waits for the user to confirm; the dialog's OK button calls deleteFileFromPan.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConfirmDeleteFileDialog().show();
            }
        });

        sortTvView = (TextView) findViewById(R.id.tv_sort);
        sortTvView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips only between time-descending and time-ascending. Any other sortType stays
                // unchanged, and sortFileList then sorts with neither comparator.
                if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
                    sortType = PanUtils.SORT_TIME_ASC;
                } else if ((sortType.equals(PanUtils.SORT_TIME_ASC))) {
                    sortType = PanUtils.SORT_TIME_DESC;
                }

                sortFileList();
            }
        });

    }

    /***
     * 确认删除
     */
    public SnapConfirmDialog getConfirmDeleteFileDialog() {
        // The dialog is built once and cached in confirmDeleteFileDialog, so its content and OK
        // listener are set only on the first call.
        if (confirmDeleteFileDialog == null) {
            confirmDeleteFileDialog = new SnapConfirmDialog(getActivity());
            confirmDeleteFileDialog.setContent(R.string.confirm_multi_delete_dir_from_pan);
            confirmDeleteFileDialog.setOkButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteFileFromPan();
                }
            });
        }
        return confirmDeleteFileDialog;
    }

    /**
     * 排序文件列表
     */
    private void sortFileList() {
        // Skips sorting when there is nothing to show or no adapter has been attached yet.
        if (mFileVOs == null || mFileVOs.size() == 0 || categoryAdapter == null) {
            return;
        }
        // Sorts mFileVOs in place; the adapter holds the same list, so notifyDataSetChanged is
        // enough to redraw.
        if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
            Collections.sort(mFileVOs, new CompareByDesc());
        } else if (sortType.equals(PanUtils.SORT_TIME_ASC)) {
            Collections.sort(mFileVOs, new CompareByAsc());
        }
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Its mFileVOs field hides the activity field of the same name but holds the list reference
     * passed to the constructor.
     */
    class MyAdapter extends BaseAdapter {
        private List<FileVO> mFileVOs = new ArrayList<FileVO>();

        public MyAdapter(List<FileVO> mFileVOs) {
            this.mFileVOs = mFileVOs;
        }

        @Override
        public int getCount() {
            return mFileVOs.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileVOs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern, so a row view can be reused for another entry. Every
         * property that differs between entries is set again on each call so that nothing carries
         * over from the earlier entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FileVO mFileVO = mFileVOs.get(position);
            ViewHolder mViewHolder;
            if (null == convertView) {
                mViewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_category, null);
                mViewHolder.fileSelectedImg = (ImageView) convertView
                        .findViewById(R.id.iv_file_select);
                mViewHolder.fileImg = (ImageView) convertView.findViewById(R.id.iv_fileimage);
                mViewHolder.fileName = (TextView) convertView.findViewById(R.id.tv_filename);
                mViewHolder.fileTime = (TextView) convertView.findViewById(R.id.tv_filedate);
                mViewHolder.fileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
                mViewHolder.more = (ImageView) convertView.findViewById(R.id.iv_filemore);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mViewHolder.fileSelectedImg.setVisibility(View.VISIBLE);
            mViewHolder.fileName.setText(mFileVO.getName());
            mViewHolder.fileTime.setText(mFileVO.getUploadTime());
            mViewHolder.more.setVisibility(View.INVISIBLE);

            // The size string must hold a whole number, since Long.parseLong throws
            // NumberFormatException otherwise. When the size is null the text view keeps whatever
            // a reused row showed before.
            if (mFileVO.getSizeInBytes() != null) {
                String sizeInKB = Utils.bytes2kb(Long.parseLong(mFileVO.getSizeInBytes()));
                mViewHolder.fileSize.setText(sizeInKB);
            }

            // A row shows the green mark only when it is selected and the user created, published
            // or owns it; every other case shows the dark mark.
            if (selectedMemberList.contains(mFileVO)) {
                if (NMafStringUtils.equals(mFileVO.getCreator(),
                        UserProfileManager.getInstance().getCurrentUserId())|| NMafStringUtils.equals(mFileVO.getPublisherName(), UserProfileManager.getInstance().getCurrentUserId())||NMafStringUtils.equals(mFileVO.getOwner(), UserProfileManager.getInstance().getCurrentUserId())) {
                    mViewHolder.fileSelectedImg.setBackgroundResource(R.drawable.addmem_green);
                } else {
                    mViewHolder.fileSelectedImg.setBackgroundResource(R.drawable.addmem_dark);
                }
            } else {
                mViewHolder.fileSelectedImg.setBackgroundResource(R.drawable.addmem_dark);
            }

            // 显示文件夹
            if ("dir".equals(mFileVO.getFileType())) {
                // Cancels any image load still pending for this reused ImageView, so it cannot
                // overwrite the folder icon when it completes.
                ImageLoader.getInstance().cancelDisplayTask(mViewHolder.fileImg);
                mViewHolder.fileImg.setImageResource(R.drawable.pan_dir_icon);
                mViewHolder.fileSize.setVisibility(View.GONE);
                mViewHolder.fileTime.setVisibility(View.GONE);
                // Folders add CENTER_VERTICAL to the name because their time and size are hidden.
                // The file branch removes the rule again by passing 0, so a reused folder row does
                // not keep the centered layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewHolder.fileName.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                mViewHolder.fileName.setLayoutParams(params);
            }
            // 显示文件
            if ("file".equals(mFileVO.getFileType())) {

                mViewHolder.fileSize.setVisibility(View.VISIBLE);
                mViewHolder.fileTime.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewHolder.fileName.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                mViewHolder.fileName.setLayoutParams(params);
                // Only these five extensions load a thumbnail from the server; every other file
                // type gets the generic file icon.
                if ("png".equals(mFileVO.getType()) || "jpg".equals(mFileVO.getType())
                        || "jpeg".equals(mFileVO.getType()) || "gif".equals(mFileVO.getType())
                        || "bmp".equals(mFileVO.getType())) {

                    // 通过文件的uid请求地址来获取图片
                    String imageUrl = "";
                    // The thumbnail URL depends on the disk type and the entry's uid. For a
                    // panType that is neither personal nor group, imageUrl stays empty and no load
                    // starts.
                    if (panType.equals(PanUtils.PERSONAL_PAN)) {
                        imageUrl = UrlConstant.getPanImageUrl(mFileVOs.get(position).getUid());
                    } else if (panType.equals(PanUtils.GROUP_PAN)) {
                        imageUrl = UrlConstant.getPanGroupImageUrl(mFileVOs.get(position).getUid());
                    }
                    if (imageUrl != "") {
                        SnapUtils.showImageByUrl(imageUrl, mViewHolder.fileImg);
                    }

                } else {
                    // 非图片文件使用通用图标
                    ImageLoader.getInstance().cancelDisplayTask(mViewHolder.fileImg);
                    mViewHolder.fileImg.setImageResource(R.drawable.pan_file_icon);
                }
            }

            // Both the selection image and the whole row carry the entry, so
            // ToggleSelectViewListener can find it whichever view was tapped.
            mViewHolder.fileSelectedImg.setTag(R.id.tag_msg, mFileVO);
            convertView.setTag(R.id.tag_msg, mFileVO);
            // Only rows the user created, published or owns can be toggled. Taps on other rows
            // show the no-authority alert instead.
            if (NMafStringUtils.equals(mFileVO.getCreator(),
                    UserProfileManager.getInstance().getCurrentUserId())|| NMafStringUtils.equals(mFileVO.getPublisherName(), UserProfileManager.getInstance().getCurrentUserId())||NMafStringUtils.equals(mFileVO.getOwner(), UserProfileManager.getInstance().getCurrentUserId())) {
                mViewHolder.fileSelectedImg.setOnClickListener(getToggleSelectViewListener());
                convertView.setOnClickListener(getToggleSelectViewListener());
            } else {
                mViewHolder.fileSelectedImg.setOnClickListener(new NoAuthOrityListener());
                convertView.setOnClickListener(new NoAuthOrityListener());
            }
            return convertView;
        }

        /**
         * One listener is shared by all rows. This works because onClick reads the entry from the
         * tapped view's tag and keeps no state of its own.
         */
        ToggleSelectViewListener mToggleSelectViewListener;

        ToggleSelectViewListener getToggleSelectViewListener() {
            if (mToggleSelectViewListener == null) {
                mToggleSelectViewListener = new ToggleSelectViewListener();
            }
            return mToggleSelectViewListener;
        }

        private class ToggleSelectViewListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                FileVO item = (FileVO) v.getTag(R.id.tag_msg);
                ImageView ivFileSelect;
                // The tap can come from the selection image itself or from the row; in the row
                // case the image is looked up inside it.
                if (v.getId() == R.id.iv_file_select) {
                    ivFileSelect = (ImageView) v;
                } else {
                    ivFileSelect = (ImageView) v.findViewById(R.id.iv_file_select);
                }
                // Toggles membership, then refreshes the buttons. Only this row's icon is updated,
                // so no full notifyDataSetChanged is needed.
                if (selectedMemberList.contains(item)) {
                    selectedMemberList.remove(item);
                } else {
                    selectedMemberList.add(item);
                }
                updateSelectMemberList();
                if (selectedMemberList.contains(item)) {
                    ivFileSelect.setBackgroundResource(R.drawable.addmem_green);
                } else {
                    ivFileSelect.setBackgroundResource(R.drawable.addmem_dark);
                }
            }
        }

        /**
         * Reuses the single dlgAlert. The dialog can only be closed with its OK button, since back
         * and outside touches are turned off.
         */
        private class NoAuthOrityListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (dlgAlert == null) {
                    dlgAlert = new SnapAlertDialog(getActivity());
                }
                dlgAlert.setContent(getString(R.string.no_authority_operate_file));
                dlgAlert.setCancelable(false);
                dlgAlert.setCanceledOnTouchOutside(false);
                dlgAlert.setOkButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlgAlert.dismiss();
                    }
                });
                // The check keeps repeated taps from calling show on a dialog that is already
                // visible.
                if (!dlgAlert.isShowing()) {
                    dlgAlert.show();
                }
            }
        }

        class ViewHolder {
            ImageView fileSelectedImg;
            ImageView fileImg;
            /** 文件名称 **/
            TextView fileName;
            TextView fileTime;
            TextView fileSize;
            ImageView more;
        }
    }

    /**
     * 已选择的列表数据发生变化时触发此方法
     */
    private void updateSelectMemberList() {
        // Both buttons are enabled together as soon as at least one entry is selected, and both
        // are greyed out and disabled when the selection is empty.
        if (selectedMemberList != null) {
            if (selectedMemberList.size() == 0) {
                tvMove.setTextColor(getResources().getColor(R.color.pan_unenable_gray));
                tvDelete.setTextColor(getResources().getColor(R.color.pan_unenable_gray));
                tvMove.setEnabled(false);
                tvDelete.setEnabled(false);
            } else {
                tvMove.setTextColor(getResources().getColor(R.color.pan_text_green));
                tvDelete.setTextColor(getResources().getColor(R.color.red));
                tvMove.setEnabled(true);
                tvDelete.setEnabled(true);
            }
        }
    }

    /***
     * 移动文件夹或者文件
     */
    private void moveFolderOrFile() {
        // Sends one move request per selected entry, each with currentPathId as pathId and uId as
        // id. Each response is handled on its own, so several success or failure toasts can
        // appear.
        for (FileVO vo : selectedMemberList) {
            RequestParams params = new RequestParams();
            params.put("pathId", currentPathId);
            params.put("id", uId);
            SnapHttpClient.getPan(moveUrl, params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    String code;
                    try {
                        code = response.getString("errcode");
                        String msg = response.getString("errmsg");
                        // An errcode of "0" means success. On success every activity on the
                        // PanUtils stack is finished and the move-success message is sent; any
                        // other code shows the server's errmsg.
                        if ("0".equals(code)) {// 移动成功
                            Toast.makeText(getActivity(), "移动成功", Toast.LENGTH_SHORT).show();
                            PanUtils.finishAllActivity(PanUtils.getActivityStacks());
                            PanUtils.sendPanMoveSuccessMsg();
                        } else {// 移动失败
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(getActivity(), "移动失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * 批量删除选中的文件夹和文件：先删除文件夹，成功后再删除文件
     */
    private void deleteFileFromPan() {
        final ArrayList<String> dirIdList = new ArrayList<String>();
        final ArrayList<String> fileIdList = new ArrayList<String>();
        // Without a network connection only a toast is shown and no request is sent.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_check_network), Toast.LENGTH_SHORT).show();
        } else {
            final RequestParams paramsDir = new RequestParams();
            final RequestParams paramsFile = new RequestParams();
            // Splits the selection by type: folders are sent by getId and files by getUid. Entries
            // of any other type are left out, and a null file type throws. For example, folder ids
            // 12 and 15 plus file uid u7 give dirIdList [12, 15] and fileIdList [u7].
            for (FileVO fileVO : selectedMemberList) {
                if (fileVO.getFileType().equals("dir")) {
                    String pathId = fileVO.getId();
                    dirIdList.add(pathId);
                } else if (fileVO.getFileType().equals("file")) {
                    String id = fileVO.getUid();
                    fileIdList.add(id);
                }
            }
            // The personal and group branches differ only in the client call used (getPan or
            // getPanGroup); both merge the ids with the "," separator.
            if (panType.equals(PanUtils.PERSONAL_PAN)) {
                paramsDir.put("pathIds", NMafStringUtils.mergeStr(dirIdList, ",", ""));
                SnapHttpClient.getPan(mdeleteDirUrl, paramsDir, new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        try {
                            // The file request is sent only after the folder request returns
                            // errcode "0"; any other code shows errmsg and stops there. A response
                            // without errcode throws, which the catch only prints.
                            if (!"0".equals(response.getString("errcode"))) {
                                Toast.makeText(getActivity(), response.optString("errmsg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // paramsFile is filled here, inside the callback, so the file request
                            // is built only once the folder deletion has succeeded.
                            paramsFile.put("ids", NMafStringUtils.mergeStr(fileIdList, ",", ""));
                            SnapHttpClient.getPan(mdeleteUrl, paramsFile,
                                    new JsonHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, JSONObject response) {
                                            super.onSuccess(statusCode, response);
                                        }

                                        @Override
                                        public void onFailure(Throwable error, String content) {
                                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                                        }

                                        // onFinish runs after both success and failure, so the
                                        // multi-delete message is sent and the screen closes even
                                        // when this second request failed; in that case the
                                        // failure toast appears first.
                                        @Override
                                        public void onFinish() {
                                            PanUtils.sendMultiDeleteFileSuccessMsg();
                                            finish();
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (panType.equals(PanUtils.GROUP_PAN)) {
                // Same two-step sequence as the personal branch, sent through the group client. If
                // panType is neither type, nothing is sent.
                paramsDir.put("pathIds", NMafStringUtils.mergeStr(dirIdList, ",", ""));
                SnapHttpClient.getPanGroup(mdeleteDirUrl, paramsDir, new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        try {
                            if (!"0".equals(response.getString("errcode"))) {
                                Toast.makeText(getActivity(), response.optString("errmsg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            paramsFile.put("ids", NMafStringUtils.mergeStr(fileIdList, ",", ""));
                            SnapHttpClient.getPanGroup(mdeleteUrl, paramsFile,
                                    new JsonHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, JSONObject response) {
                                            super.onSuccess(statusCode, response);
                                        }

                                        @Override
                                        public void onFailure(Throwable error, String content) {
                                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFinish() {
                                            PanUtils.sendMultiDeleteFileSuccessMsg();
                                            finish();
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
    }

    boolean deleteFlag = true;
    boolean moveFlag = true;

    /**
     * Built lazily and cached by getConfirmDeleteFileDialog.
     */
    private SnapConfirmDialog confirmDeleteFileDialog = null;

    /**
     * 获取资料库某一类型文件列表
     * 
     * @param url：请求后台的资料库的URL
     */
    private void getAllCategory(String url, String currentDirId, final boolean flag) {
        // flag true means a first load with the loading dialog and a freshly attached adapter.
        // flag false means a pull-to-refresh, whose indicator must be stopped here because no
        // request will run to stop it.
        if (!CheckNetUtil.isNetworkAvailable()) {
            if (!flag) {
                mListView.onRefreshComplete();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.please_check_network), Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            // This local variable hides the field of the same name and receives the full URL: the
            // endpoint base for panType followed by the url argument.
            String fileListUrl = "";

            if (panType.equals(PanUtils.GROUP_PAN)) {
                params.put("parentId", currentDirId);
                // Group requests name the group when msgType is "group"; otherwise they send the
                // two users of the personal chat, personalId and targetUserId. msgType must be
                // non-null in this branch.
                if (msgType.equals("group")) {
                    params.put("groupId", groupId);
                } else {// 个人聊天
                    params.put("user1", personalId);
                    params.put("user2", targetUserId);
                }
                fileListUrl = UrlConstant.getPanGroupUrl() + url;
            } else if (panType.equals(PanUtils.PERSONAL_PAN)) {
                params.put("parentId", currentDirId);
                fileListUrl = UrlConstant.getPanUrl() + url;
            }

            SnapHttpClient.getDirect(fileListUrl, params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    if (flag) {
                        dlgLoading.show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    String code;
                    try {
                        code = response.getString("errcode");
                        String msg = response.getString("errmsg");
                        // Any errcode other than "0" only shows errmsg and leaves the current list
                        // unchanged.
                        if ("0".equals(code)) {
                            categoryResponse = new CategoryResponse();
                            categoryResponse.parseJson(response);
                            if (mFileVOs == null) {
                                mFileVOs = new ArrayList<FileVO>();
                            }
                            // Refills the existing list in place rather than replacing it, so an
                            // adapter that already holds this list stays in step.
                            mFileVOs.clear();
                            mFileVOs.addAll(categoryResponse.getmFileVOs());
                            // Uses FileVO's natural ordering, not the sortType comparators, so a
                            // sort order chosen with the sort button is not reapplied after a
                            // reload.
                            Collections.sort(mFileVOs);
                            if (flag) {
                                categoryAdapter = new MyAdapter(mFileVOs);
                                mListView.setAdapter(categoryAdapter);
                            } else {
                                // The adapter is created here when onCreate received no list and
                                // so attached none.
                                if (categoryAdapter == null) {
                                    categoryAdapter = new MyAdapter(mFileVOs);
                                    mListView.setAdapter(categoryAdapter);
                                    categoryAdapter.notifyDataSetChanged();
                                } else {
                                    categoryAdapter.notifyDataSetChanged();
                                }
                            }

                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Runs after both success and failure. The loading dialog is dismissed in both
                    // modes, and the refresh indicator is stopped only in pull-to-refresh mode.
                    dlgLoading.dismiss();
                    if (!flag) {
                        mListView.onRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * The title-bar back button only finishes this screen; the selection is not saved anywhere.
     */
    private void doGoBack() {
        finish();
    }

}
