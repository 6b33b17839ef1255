/*
 * Lists online-disk entries (folders and files) with an icon, name, upload time and size, and
 * reacts to taps on a row. Tapping a folder opens the disk screen for that folder. Tapping an
 * image file opens a full-size pager, and tapping any other file opens a detail screen. In send
 * mode, a tap on a file hands it to PanUtils.invokeListener instead, and the per-row "more" button
 * is hidden. The "more" button stores the row in selectPosition and opens an operations dialog;
 * getSelectedFile then resolves that position for rename, move and delete. Delete goes through a
 * shared confirm dialog to a server request that removes the row on success.
 */
package com.neusoft.snap.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.BaseFileBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.FileDetailActivity;
import com.neusoft.snap.activities.onlinedisk.MoveFolderOrFileActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.RenameFileActivity;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.vo.FileVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends BaseAdapter {
    private Context mContext;
    private List<FileVO> mFileVOs = null;
    private SnapConfirmDialog confirmDeleteFileDialog = null;

    /**
     * These relative endpoint names are passed to SnapHttpClient.getPan by deleteFileFromPan.
     * "delete?" is used for files and "deletedir" for folders.
     */
    private String deleteFileUrl = "delete?";
    private String deleteDirUrl = "deletedir";
    private String downloadFileUrl = "filelist";
    private String currentPathId;
    private int mType = 0;

    /**
     * Written by a row's "more" click and read later by showDialog and getSelectedFile. This makes
     * the dialog, rename, move and delete all act on the last row whose "more" button was pressed.
     * It starts at 0.
     */
    private int selectPosition = 0;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    /**
     * 是否为网盘发送文件模式
     */
    private boolean isPanSendMode = false;

    public CategoryAdapter(Context mContext, List<FileVO> mFileVOs, String currentPathId,
                           boolean isPanSendMode) {
        this.mContext = mContext;
        this.mFileVOs = mFileVOs;
        this.currentPathId = currentPathId;
        this.isPanSendMode = isPanSendMode;

        // No placeholder image is shown while loading (stub 0), and snap_pop is shown for an empty
        // URI or a failed load. Images are cached on disk, scaled exactly, and decoded as RGB_565,
        // which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder().showStubImage(0)
                .showImageForEmptyUri(R.drawable.snap_pop).showImageOnFail(R.drawable.snap_pop)
                .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The entry is captured as a final local so the click listeners below can hand that exact
        // object to PanUtils.invokeListener.
        final FileVO mFileVO = mFileVOs.get(position);
        ViewHolder mViewHolder;

        if (null == convertView) {
            mViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category, null);

            mViewHolder.fileImg = (ImageView) convertView.findViewById(R.id.iv_fileimage);
            mViewHolder.fileName = (TextView) convertView.findViewById(R.id.tv_filename);
            mViewHolder.fileTime = (TextView) convertView.findViewById(R.id.tv_filedate);
            mViewHolder.fileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
            mViewHolder.more = (ImageView) convertView.findViewById(R.id.iv_filemore);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.fileName.setText(mFileVO.getName());
        mViewHolder.fileTime.setText(mFileVO.getUploadTime());
        // sizeInBytes is a decimal string. Long.parseLong throws NumberFormatException if it is
        // not numeric, and Utils.bytes2kb formats the parsed byte count for display.
        if (mFileVO.getSizeInBytes() != null) {
            String sizeInKB = Utils.bytes2kb(Long.parseLong(mFileVO.getSizeInBytes()));
            mViewHolder.fileSize.setText(sizeInKB);
        }

        // Rows are recycled across entry types, so each branch resets visibility, icon, layout
        // rule and click listener. This stops a folder row from inheriting file state, and the
        // reverse.
        if ("dir".equals(mFileVO.getFileType())) {
            if (isPanSendMode) {// 网盘发送文件模式
                mViewHolder.more.setVisibility(View.INVISIBLE);
            } else {// 个人网盘或团队网盘模式
                mViewHolder.more.setVisibility(View.VISIBLE);
            }

            // Cancelling any pending thumbnail load for this ImageView stops an image requested
            // for a previous file from replacing the folder icon later.
            imageLoader.cancelDisplayTask(mViewHolder.fileImg);
            mViewHolder.fileImg.setImageResource(R.drawable.pan_dir_icon);
            mViewHolder.fileSize.setVisibility(View.GONE);
            mViewHolder.fileTime.setVisibility(View.GONE);

            // With time and size hidden, the name is centered vertically in the row.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewHolder.fileName.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            mViewHolder.fileName.setLayoutParams(params);

            // The new folder screen receives the send mode, so send mode carries on through nested
            // folders. It also receives the folder id and name as its current path.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, OnlineDiskActivity.class);
                    intent.putExtra(PanUtils.PAN_SEND_MODE, isPanSendMode);
                    intent.putExtra(PanUtils.CURRENT_PATH_ID, mFileVOs.get(position).getId());
                    intent.putExtra(PanUtils.CURRENT_PATH_NAME, mFileVOs.get(position).getName());
                    ((Activity) mContext).startActivity(intent);
                }
            });
        }

        if ("file".equals(mFileVO.getFileType())) {// file
            if (isPanSendMode) {// 网盘发送文件模式
                mViewHolder.more.setVisibility(View.INVISIBLE);
            } else {// 个人网盘或团队网盘模式
                mViewHolder.more.setVisibility(View.VISIBLE);
            }

            mViewHolder.fileSize.setVisibility(View.VISIBLE);
            mViewHolder.fileTime.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewHolder.fileName.getLayoutParams();
            // A value of 0 removes the CENTER_VERTICAL rule that a recycled folder row may have
            // set, so the name sits back above time and size.
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            mViewHolder.fileName.setLayoutParams(params);

            // Only these five lowercase extensions count as images. For example, type "jpg" takes
            // the thumbnail branch, while "JPG" or "pdf" takes the generic file icon branch.
            if (!("png".equals(mFileVO.getType()) || "jpg".equals(mFileVO.getType())
                    || "jpeg".equals(mFileVO.getType()) || "gif".equals(mFileVO.getType()) || "bmp"
                        .equals(mFileVO.getType()))) {
                // This also cancels a pending thumbnail from a recycled image row, so it cannot
                // overwrite the generic file icon.
                imageLoader.cancelDisplayTask(mViewHolder.fileImg);
                mViewHolder.fileImg.setImageResource(R.drawable.pan_file_icon);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isPanSendMode) {
                            PanUtils.invokeListener(mFileVO);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(mContext, FileDetailActivity.class);
                            Bundle bundle = new Bundle();
                            // The FileVO is passed in the Bundle as a Serializable under the key
                            // "fileVO".
                            bundle.putSerializable("fileVO", mFileVOs.get(position));
                            intent.putExtras(bundle);
                            ((Activity) mContext).startActivity(intent);
                        }
                    }
                });
            } else {
                // The thumbnail URL is built from the file's uid, not its id.
                String imageUrl = UrlConstant.getPanImageUrl(mFileVOs.get(position).getUid());
                imageLoader.displayImage(imageUrl, mViewHolder.fileImg, options);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isPanSendMode) {
                            PanUtils.invokeListener(mFileVO);
                        } else {
                            List<String> imageList = new ArrayList<String>();

                            // The full-size URL is also built from the uid. It is wrapped in a
                            // one-element array with index 0, so the pager opens on this single
                            // image.
                            String image = UrlConstant.getPanActualImageUrl(mFileVOs.get(position)
                                    .getUid());
                            imageList.add(image.toString());

                            String[] urls = imageList.toArray(new String[imageList.size()]);

                            // This local position shadows the getView parameter. It is the index
                            // within the one-image array.
                            int position = 0;

                            Intent intent = new Intent(mContext, ImagePagerActivity.class);
                            intent.putExtra("image_urls", urls);
                            intent.putExtra("position", position);
                            ((Activity) mContext).startActivity(intent);
                        }
                    }
                });
            }
        }

        // The listener is set on every bind, so a recycled row always records its current
        // position.
        mViewHolder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPosition = position;
                showDialog();
            }
        });

        return convertView;
    }

    private void showDialog() {
        // The dialog is built only when the list has entries. It reads its target through
        // selectPosition.
        if (mFileVOs.size() != 0 && mFileVOs != null) {
            final FileVO mFileVO = mFileVOs.get(selectPosition);
            final Dialog mDialog = new Dialog(mContext, R.style.TipDialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_pan_file_operate);

            TextView dialogTitle = (TextView) mDialog.findViewById(R.id.pan_operate_title);
            RelativeLayout rl_delete = (RelativeLayout) mDialog
                    .findViewById(R.id.pan_operate_delete);
            RelativeLayout rl_send = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_send);
            RelativeLayout rl_mail = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_mail);
            RelativeLayout rl_rename = (RelativeLayout) mDialog
                    .findViewById(R.id.pan_operate_rename);
            RelativeLayout rl_move = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_move);
            RelativeLayout rl_cancle = (RelativeLayout) mDialog
                    .findViewById(R.id.pan_operate_cancle);

            // Folders hide the send and mail actions, leaving delete, rename, move and cancel.
            if (mFileVO.getFileType().equals("dir")) {
                rl_send.setVisibility(View.GONE);
                rl_mail.setVisibility(View.GONE);
            }

            dialogTitle.setText(mFileVOs.get(selectPosition).getName());

            // The operations dialog closes first, then the shared confirm dialog is shown. Its
            // content is refreshed for the selected entry's type.
            rl_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    getConfirmDeleteFileDialog().show();
                }
            });

            rl_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            // Send and mail show a "developing" toast and leave the dialog open.
            rl_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SnapToast.showToast(mContext, R.string.developing);
                }
            });

            rl_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SnapToast.showToast(mContext, R.string.developing);
                }
            });

            rl_rename.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    Intent intent = new Intent(mContext, RenameFileActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fileVO", getSelectedFile());
                    intent.putExtras(bundle);
                    // Rename always passes PERSONAL_PAN as the disk type.
                    intent.putExtra(PanUtils.PAN_TYPE, PanUtils.PERSONAL_PAN);
                    mContext.startActivity(intent);
                }
            });

            rl_move.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    ArrayList<FileVO> fileList = new ArrayList<FileVO>();
                    fileList.add(getSelectedFile());
                    Intent intent = new Intent(mContext, MoveFolderOrFileActivity.class);
                    // The move target picker starts at root id "0", titled with the personal disk
                    // name. It receives a one-element list with multi-select mode off.
                    intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
                    intent.putExtra(PanUtils.CURRENT_PATH_NAME, mContext
                            .getString(R.string.myonlinedisk));
                    intent.putExtra(PanUtils.PAN_TYPE, PanUtils.PERSONAL_PAN);
                    intent.putExtra(PanUtils.MOVE_FILE_LIST, fileList);
                    intent.putExtra(PanUtils.MULTI_MODE, false);
                    mContext.startActivity(intent);
                }
            });

            mDialog.show();
        }
    }

    /**
     * Resolves the target through getSelectedFile when the request is built, not when the dialog
     * opened. A change to selectPosition in between therefore changes which entry is deleted.
     */
    private void deleteFileFromPan() {
        String url = null;
        final FileVO fileVO = getSelectedFile();

        if (fileVO != null) {
            // 检查网络
            if (!CheckNetUtil.isNetworkAvailable()) {
                Toast.makeText(mContext, mContext.getResources()
                        .getString(R.string.please_check_network), Toast.LENGTH_SHORT).show();
                return;
            }

            RequestParams params = new RequestParams();

            // Folders are deleted by their id, sent as "pathId". Files are deleted by their uid,
            // sent as "id".
            if (fileVO.getFileType().equals("dir")) {// dir

                url = deleteDirUrl;
                String pathId = fileVO.getId();
                params.put("pathId", pathId);
            } else if (fileVO.getFileType().equals("file")) {// file

                url = deleteFileUrl;
                String id = fileVO.getUid();
                params.put("id", id);
            }

            SnapHttpClient.getPan(url, params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);

                    try {
                        String code = response.getString("errcode");
                        String msg = response.getString("errmsg");

                        // errcode "0" means success: the deleted file's row is removed and the
                        // list refreshed. Any other code shows the server's errmsg. If either key
                        // is missing, a JSONException is thrown and only logged.
                        if ("0".equals(code)) {
                            // The entry is removed by object through List.remove(Object), which
                            // relies on equals. notifyDataSetChanged then redraws the list.
                            mFileVOs.remove(fileVO);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Any transport failure shows a fixed "delete failed" toast, and the list is left
                // unchanged.
                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                }

            });
        }
    }

    /**
     * 获取删除文件确认对话框
     * 
     * @return
     */
    public SnapConfirmDialog getConfirmDeleteFileDialog() {
        // Created once and reused for every row. Its OK button calls deleteFileFromPan, which
        // reads selectPosition at click time, so one listener serves all rows.
        if (confirmDeleteFileDialog == null) {
            confirmDeleteFileDialog = new SnapConfirmDialog(mContext);

            // The message depends on whether the selected entry is a file or a folder. Any other
            // type leaves the content unchanged.
            if (getSelectedFile().getFileType().equals("file")) {
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_from_personal_pan);
            } else if (getSelectedFile().getFileType().equals("dir")) {
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_dir_from_pan);
            }

            confirmDeleteFileDialog.setTitle(R.string.confirm_tip);
            confirmDeleteFileDialog.setOkButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteFileFromPan();
                }

            });
        } else {
            // On reuse, only the message is refreshed to match the currently selected entry. The
            // title and OK listener set at creation stay in place.
            if (getSelectedFile().getFileType().equals("file")) {
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_from_personal_pan);
            } else if (getSelectedFile().getFileType().equals("dir")) {
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_dir_from_pan);
            }
        }

        return confirmDeleteFileDialog;
    }

    /**
     * 获取选中文件
     * 
     * @return
     */
    public FileVO getSelectedFile() {
        // An empty list yields a new, empty FileVO instead of an entry from the list.
        FileVO fileVO = new FileVO();

        if (mFileVOs.size() != 0 && mFileVOs != null) {
            fileVO = mFileVOs.get(selectPosition);
        }

        return fileVO;
    }

    private final class ViewHolder {
        ImageView fileImg;
        ImageView more;
        TextView fileName;
        TextView fileTime;
        TextView fileSize;
    }

    private void sendFile(FileVO mFileVO) {

        String targetUserId = "someone@mail.example";
        String targetUserName = "测试用户";

        final ReceivedMessageBodyBean mReceivedMessageBodyBean = new ReceivedMessageBodyBean();
        String mid = UUID.randomUUID().toString();
        mReceivedMessageBodyBean.setId(mid);
        mReceivedMessageBodyBean.setRecipient(targetUserId);
        mReceivedMessageBodyBean.setType("user");
        mReceivedMessageBodyBean.setName(targetUserName);
        mReceivedMessageBodyBean.setUserId(UserProfileManager.getInstance().getCurrentUserInfo()
                .getUserId());
        mReceivedMessageBodyBean.setOnline(0);
        mReceivedMessageBodyBean.getMessage().setMsg("[网盘文件]");
        mReceivedMessageBodyBean.setSender(UserProfileManager.getInstance().getCurrentUserInfo()
                .getUserId());
        mReceivedMessageBodyBean.setMessageType(0);
        mReceivedMessageBodyBean.setTime(System.currentTimeMillis());

        ReceivedMessageFileBean fmfb = mReceivedMessageBodyBean.getMessage().getFmfb();

        String uuid = UUID.randomUUID().toString();
        fmfb.setMarkId(uuid);
        fmfb.setFrom("pan_file");
        String url = UrlConstant.getPanUrl() + "pfile/download?id=";
        fmfb.setExt(url + mFileVO.getId());
        fmfb.setSelfFlag(true);
        BaseFileBean fileBean = new BaseFileBean();
        fileBean.setId("548705b2-9686-4df7-9b11-246aa79943a9");
        fileBean.setName(mFileVO.getName());
        fileBean.setSize(2438L);
        fileBean.setExt(url + mFileVO.getId());
        fileBean.setFrom("pan_file");
        fileBean.setSecond(1.5);

    }

}
