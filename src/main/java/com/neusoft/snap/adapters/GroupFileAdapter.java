/*
 * Backs a list of group-chat or one-to-one-chat disk entries. Each FileVO becomes a row showing a
 * folder icon, a generic file icon or a thumbnail for image files, and a tap on the row opens the
 * folder, an image viewer or a file detail screen. A per-row more button records the row in
 * selectPosition and opens an operation dialog for folders or for files. Those dialogs, the shared
 * delete confirmation dialog and the delete request all read the entry through getSelectedFile, so
 * selectPosition must be set before any of them runs. A successful delete removes the entry from
 * the shared list and refreshes the list view.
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
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileDetailActivity;
import com.neusoft.snap.activities.onlinedisk.MoveFolderOrFileActivity;
import com.neusoft.snap.activities.onlinedisk.RenameFileActivity;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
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

/**
 * 
 * 描述:网盘内部用户文件夹和文件的适配器
 * 
 */

public class GroupFileAdapter extends BaseAdapter
{
    /**
     * Used both to inflate rows and to start activities; several click handlers cast it to
     * Activity, so the adapter must be built with an Activity context.
     */
    private Context mContext = null;
    /**
     * The list is held by reference rather than copied, so removals made after a delete also
     * change the caller's list.
     */
    private List<FileVO> mFileVOs = null;
    /**
     * Built once on first use and then reused. Only its message text is updated for each later
     * delete.
     */
    private SnapConfirmDialog confirmDeleteFileDialog = null;
    /**
     * Index of the row whose more button was tapped last. The operation dialogs, getSelectedFile
     * and the delete request all read it, so it links a row tap to the action that follows.
     */
    private int selectPosition;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * Relative endpoint for deleting a single file. It is passed to SnapHttpClient.getPanGroup
     * along with an id parameter.
     */
    private String deleteFileUrl = "delete?";
    /**
     * Relative endpoint for deleting a folder. It is sent with a pathId parameter instead of id.
     */
    private String deleteDirUrl = "deletedir?";
    private String downloadFileUrl = "filelist";

    private int mType = 0;
    private String personalId;
    private String targetUserId;
    private String groupId;
    private String chatType;

    /**
     * The ids needed depend on chatType: group chats use groupId, while user chats use personalId
     * and targetUserId. All of them are still stored and forwarded to child screens.
     */
    public GroupFileAdapter(Context context, List<FileVO> mFileVOs, String chatType, String personalId,
            String targetUserId, String groupId)
    {
        this.selectPosition = 0;
        this.imageLoader = ImageLoader.getInstance();
        this.mContext = context;
        this.mFileVOs = mFileVOs;
        this.chatType = chatType;
        this.personalId = personalId;
        this.targetUserId = targetUserId;
        this.groupId = groupId;
        // Options for loading thumbnails. A missing URI or a failed load shows snap_pop, results
        // are cached on disk, images are scaled to the exact view size, and RGB_565 uses 2 bytes
        // per pixel instead of 4.
        options = new DisplayImageOptions.Builder().showStubImage(0)
                .showImageForEmptyUri(R.drawable.snap_pop).showImageOnFail(R.drawable.snap_pop).cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(android.graphics.Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount()
    {
        return mFileVOs.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mFileVOs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids are not stable across deletes. After removing
        // row 2, the old row 3 reports id 2.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        ViewHolder mViewHolder;
        // Read once per bind, but the click handlers below look up mFileVOs.get(position) again
        // when they fire, so they see whatever is at that index at tap time.
        final FileVO mFileVO = mFileVOs.get(position);

        // Standard view-holder recycling: a new row is inflated only when no recycled view is
        // offered, and the child views are cached in the tag so findViewById runs once per row
        // view.
        if (convertView == null)
        {
            mViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category, null);
            mViewHolder.fileImg = (ImageView) convertView.findViewById(R.id.iv_fileimage);
            mViewHolder.fileName = (TextView) convertView.findViewById(R.id.tv_filename);
            mViewHolder.fileTime = (TextView) convertView.findViewById(R.id.tv_filedate);
            mViewHolder.fileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
            mViewHolder.fileCreator = (TextView) convertView.findViewById(R.id.tv_filecreator);
            mViewHolder.more = (ImageView) convertView.findViewById(R.id.iv_filemore);
            convertView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.fileName.setText(mFileVO.getName());
        mViewHolder.fileTime.setText(mFileVO.getUploadTime());
        mViewHolder.fileCreator.setText(mFileVO.getCreator());
        // Size text is parsed with Long.parseLong, so it must be a plain decimal byte count. For
        // example, "2048" is passed to bytes2kb as 2048L. A null size clears the text so a
        // recycled row does not keep an earlier size.
        if (mFileVO.getSizeInBytes() != null)
        {
            // 转换文件大小单位为KB
            String sizeInKB = Utils.bytes2kb(Long.parseLong(mFileVO.getSizeInBytes()));
            mViewHolder.fileSize.setText(sizeInKB);
        }
        else
        {
            mViewHolder.fileSize.setText("");
        }

        // Each branch resets the visibility, the icon and the click listener, because a recycled
        // row may still carry the settings of a different entry type.
        if ("dir".equals(mFileVO.getFileType()))
        {
            // Cancels any thumbnail load still pending on this recycled ImageView, so a late image
            // cannot overwrite the folder icon.
            imageLoader.cancelDisplayTask(mViewHolder.fileImg);
            mViewHolder.fileImg.setImageResource(R.drawable.pan_dir_icon);
            mViewHolder.fileSize.setVisibility(View.INVISIBLE);
            mViewHolder.fileTime.setVisibility(View.INVISIBLE);
            mViewHolder.fileCreator.setVisibility(View.VISIBLE);

            // Opening a folder starts another GroupFileActivity with this folder's id and name as
            // the current path, plus the chat ids it needs to list that folder.
            convertView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    intent.setClass(mContext, GroupFileActivity.class);
                    intent.putExtra(PanUtils.CURRENT_PATH_ID, mFileVOs.get(position).getId());
                    intent.putExtra(PanUtils.CURRENT_PATH_NAME, mFileVOs.get(position).getName());
                    intent.putExtra(PanUtils.MESSAGE_TYPE, chatType);
                    // chatType is dereferenced here, so it must not be null when a folder is
                    // tapped. Values other than "group" or "user" pass neither kind of id.
                    if (chatType.equals("group"))
                    {
                        intent.putExtra(PanUtils.GROUP_ID, groupId);
                    } else if (chatType.equals("user"))
                    {
                        intent.putExtra(PanUtils.PERSONAL_ID, personalId);
                        intent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                    }
                    ((Activity) mContext).startActivity(intent);
                }
            });
        }

        if ("file".equals(mFileVO.getFileType()))
        {
            mViewHolder.fileSize.setVisibility(View.VISIBLE);
            mViewHolder.fileTime.setVisibility(View.VISIBLE);
            mViewHolder.fileCreator.setVisibility(View.GONE);

            // 图片缩略图特殊显示
            if ("png".equals(mFileVO.getType()) || "jpg".equals(mFileVO.getType())
                    || "jpeg".equals(mFileVO.getType()) || "gif".equals(mFileVO.getType())
                    || "bmp".equals(mFileVO.getType()))
            {
                // The thumbnail URL is built from the entry's uid. The full-size URL used on tap
                // is built from the same uid through a different UrlConstant method.
                String imageUrl = UrlConstant.getPanGroupImageUrl(mFileVOs.get(position).getUid());
                imageLoader.displayImage(imageUrl, mViewHolder.fileImg, options);

                convertView.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {

                        // The pager receives a one-element array and starts at index 0, so only
                        // the tapped image is viewable, not its sibling images in the folder.
                        int imageIndex = 0;
                        List<String> imageList = new ArrayList<String>();

                        String imageUrl = UrlConstant.getPanGroupActualImageUrl(mFileVOs.get(position).getUid());
                        imageList.add(imageUrl.toString());
                        String[] urls = imageList.toArray(new String[imageList.size()]);
                        Intent imageIntent = new Intent(mContext, ImagePagerActivity.class);
                        imageIntent.putExtra("image_urls", urls);
                        imageIntent.putExtra("position", imageIndex);
                        ((Activity) mContext).startActivity(imageIntent);
                    }
                });
            } else {
                // As in the folder branch, a pending thumbnail load is cancelled before the static
                // icon is set, so that a recycled image row cannot show a stale picture.
                imageLoader.cancelDisplayTask(mViewHolder.fileImg);
                mViewHolder.fileImg.setImageResource(R.drawable.pan_file_icon);
                convertView.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The detail screen gets both the id and the uid, the parent path and the
                        // raw byte-count string. Each uses a plain string key, which the receiving
                        // activity must read with the same names.
                        Intent intent = new Intent(mContext, GroupFileDetailActivity.class);
                        intent.putExtra("chatType", chatType);
                        intent.putExtra("currentUserId", personalId);
                        intent.putExtra("targetUserId", targetUserId);
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("fileId", mFileVOs.get(position).getId());
                        intent.putExtra("fileuId", mFileVOs.get(position).getUid());
                        intent.putExtra("fileName", mFileVOs.get(position).getName());
                        intent.putExtra("pathId", mFileVOs.get(position).getPath());
                        intent.putExtra("totalSize", mFileVOs.get(position).getSizeInBytes());
                        mContext.startActivity(intent);
                    }
                });

            }

        }

        // 只有创建者、发布者或所有者才能操作文件
        if (NMafStringUtils.equals(mFileVO.getCreator(), UserProfileManager.getInstance().getCurrentUserId())
                || NMafStringUtils.equals(mFileVO.getPublisherName(), UserProfileManager.getInstance()
                        .getCurrentUserId())
                || NMafStringUtils.equals(mFileVO.getOwner(), UserProfileManager.getInstance().getCurrentUserId()))
        {
            // The current user id is compared with the creator, the publisher name and the owner
            // fields in turn, and a match with any one of them shows the button.
            mViewHolder.more.setVisibility(View.VISIBLE);
        }
        else
        {
            mViewHolder.more.setVisibility(View.INVISIBLE);
        }

        // The listener is attached on every bind, whatever the visibility, and it captures this
        // row's position. The dialog then depends on the entry's file type at tap time; any value
        // other than "file" or "dir" opens nothing.
        mViewHolder.more.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectPosition = position;
                if (mFileVOs.get(selectPosition).getFileType().equals("file"))
                {
                    showFileOperateDialog();
                }
                else if (mFileVOs.get(selectPosition).getFileType().equals("dir"))
                {
                    showDirOperateDialog();
                }
            }
        });

        return convertView;
    }

    // 文件夹相关的操作
    private void showDirOperateDialog()
    {

        // Built fresh on each tap from the same layout as the file dialog. Send and mail are
        // hidden, leaving delete, rename, move and cancel.
        final Dialog mDialog = new Dialog(mContext, R.style.TipDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_pan_file_operate);

        TextView dialogTitle = (TextView) mDialog.findViewById(R.id.pan_operate_title);

        RelativeLayout rl_delete = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_delete);
        RelativeLayout rl_send = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_send);
        RelativeLayout rl_mail = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_mail);
        RelativeLayout rl_rename = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_rename);
        RelativeLayout rl_move = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_move);
        RelativeLayout rl_cancle = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_cancle);
        rl_send.setVisibility(View.GONE);
        rl_mail.setVisibility(View.GONE);

        // The title comes from the entry at selectPosition, which the more button set just before
        // this call.
        dialogTitle.setText(mFileVOs.get(selectPosition).getName());

        rl_delete.setOnClickListener(new View.OnClickListener()
        {
            // delete
            @Override
            public void onClick(View v)
            {
                // The operation dialog is closed before the confirmation is shown, so only one
                // dialog is on screen. The confirmation text is chosen from the current
                // selection's type.
                mDialog.dismiss();
                getConfirmDeleteFileDialog().show();
            }
        });

        rl_rename.setOnClickListener(new View.OnClickListener()
        {
            // rename
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                // The rename screen receives the whole selected FileVO as a Serializable extra,
                // along with all three chat ids and the group-disk marker.
                Intent intent = new Intent(mContext, RenameFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("fileVO", getSelectedFile());
                intent.putExtras(bundle);
                intent.putExtra(PanUtils.PAN_TYPE, PanUtils.GROUP_PAN);
                intent.putExtra(PanUtils.MESSAGE_TYPE, chatType);
                intent.putExtra(PanUtils.GROUP_ID, groupId);
                intent.putExtra(PanUtils.PERSONAL_ID, personalId);
                intent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                mContext.startActivity(intent);

            }
        });

        rl_move.setOnClickListener(new View.OnClickListener()
        {
            // move
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                // Move is launched in single mode with a one-item list. The target picker starts
                // at path id "0", labelled with the share_group_file string.
                ArrayList<FileVO> fileList = new ArrayList<FileVO>();
                fileList.add(getSelectedFile());
                Intent moveIntent = new Intent(mContext, MoveFolderOrFileActivity.class);
                moveIntent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
                moveIntent.putExtra(PanUtils.CURRENT_PATH_NAME, mContext.getString(R.string.share_group_file));
                moveIntent.putExtra(PanUtils.PAN_TYPE, PanUtils.GROUP_PAN);
                moveIntent.putExtra(PanUtils.MOVE_FILE_LIST, fileList);
                moveIntent.putExtra(PanUtils.MESSAGE_TYPE, chatType);
                moveIntent.putExtra(PanUtils.GROUP_ID, groupId);
                moveIntent.putExtra(PanUtils.PERSONAL_ID, personalId);
                moveIntent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                moveIntent.putExtra(PanUtils.MULTI_MODE, false);
                mContext.startActivity(moveIntent);

            }
        });

        rl_cancle.setOnClickListener(new View.OnClickListener()
        {
            // cancle
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();

            }
        });

        mDialog.show();

    }

    // 文件相关的操作
    private void showFileOperateDialog()
    {
        // This dialog uses the same layout and the same hidden rows as the folder dialog, so the
        // actions shown match. Only the delete confirmation text differs, and that is chosen later
        // from the selection's type.
        final Dialog mDialog = new Dialog(mContext, R.style.TipDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_pan_file_operate);

        TextView dialogTitle = (TextView) mDialog.findViewById(R.id.pan_operate_title);
        RelativeLayout rl_delete = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_delete);
        RelativeLayout rl_cancle = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_cancle);
        RelativeLayout rl_send = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_send);
        RelativeLayout rl_mail = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_mail);
        RelativeLayout rl_rename = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_rename);
        RelativeLayout rl_move = (RelativeLayout) mDialog.findViewById(R.id.pan_operate_move);
        rl_send.setVisibility(View.GONE);
        rl_mail.setVisibility(View.GONE);

        dialogTitle.setText(mFileVOs.get(selectPosition).getName());

        rl_delete.setOnClickListener(new View.OnClickListener()
        {
            // delete
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                // Deleting is a two-step flow: dismiss, then confirm. Nothing is sent until the
                // confirmation's OK button calls deleteFileFromPan.
                getConfirmDeleteFileDialog().show();

            }
        });

        rl_rename.setOnClickListener(new View.OnClickListener()
        {
            // rename
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                Intent intent = new Intent(mContext, RenameFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("fileVO", getSelectedFile());
                intent.putExtras(bundle);
                intent.putExtra(PanUtils.PAN_TYPE, PanUtils.GROUP_PAN);
                intent.putExtra(PanUtils.MESSAGE_TYPE, chatType);
                intent.putExtra(PanUtils.GROUP_ID, groupId);
                intent.putExtra(PanUtils.PERSONAL_ID, personalId);
                intent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                mContext.startActivity(intent);
            }
        });

        rl_move.setOnClickListener(new View.OnClickListener()
        {
            // move
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                ArrayList<FileVO> fileList = new ArrayList<FileVO>();
                fileList.add(getSelectedFile());
                Intent moveIntent = new Intent(mContext, MoveFolderOrFileActivity.class);
                moveIntent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
                moveIntent.putExtra(PanUtils.CURRENT_PATH_NAME, mContext.getString(R.string.share_group_file));
                moveIntent.putExtra(PanUtils.PAN_TYPE, PanUtils.GROUP_PAN);
                moveIntent.putExtra(PanUtils.MOVE_FILE_LIST, fileList);
                moveIntent.putExtra(PanUtils.MESSAGE_TYPE, chatType);
                moveIntent.putExtra(PanUtils.GROUP_ID, groupId);
                moveIntent.putExtra(PanUtils.PERSONAL_ID, personalId);
                moveIntent.putExtra(PanUtils.TARGETUSER_ID, targetUserId);
                moveIntent.putExtra(PanUtils.MULTI_MODE, false);
                mContext.startActivity(moveIntent);
            }
        });

        rl_cancle.setOnClickListener(new View.OnClickListener()
        {
            // cancle
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();

            }
        });

        mDialog.show();

    }

    // 从群组网盘删除文件
    private void deleteFileFromPan()
    {
        String url = null;
        // The entry is captured once, when OK is tapped, and the success callback removes this
        // object rather than an index.
        final FileVO fileVO = getSelectedFile();
        if (fileVO != null)
        {
            // 首先验证网络
            if (!CheckNetUtil.isNetworkAvailable())
            {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.please_check_network),
                        Toast.LENGTH_SHORT).show();
            } else {
                RequestParams params = new RequestParams();
                // 文件删除 文件夹删除 两种情况
                if (fileVO.getFileType().equals("file"))
                {
                    url = deleteFileUrl;
                    String id = fileVO.getUid();
                    params.put("id", id);

                } else if (fileVO.getFileType().equals("dir"))
                {
                    url = deleteDirUrl;
                    String pathId = fileVO.getId();
                    params.put("pathId", pathId);
                }
                SnapHttpClient.getPanGroup(url, params, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response)
                    {
                        // The server reports the outcome in the body. For example, errcode "0"
                        // means the delete succeeded, while any other code shows the server's
                        // errmsg as a toast. A body without errcode or errmsg throws
                        // JSONException, which is only logged, so the user sees nothing.
                        super.onSuccess(statusCode, response);
                        try
                        {
                            String code = response.getString("errcode");
                            String msg = response.getString("errmsg");
                            if ("0".equals(code))
                            {
                                // Success removes the entry captured when delete was tapped, so a
                                // list change or new selection in the meantime does not shift
                                // which row is removed.
                                mFileVOs.remove(fileVO);
                                notifyDataSetChanged();
                            } else
                            {
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content)
                    {
                        // A transport-level failure shows a fixed toast, and the list is left
                        // unchanged.
                        Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish()
                    {
                    }
                });
            }
        }
    }

    /**
     * Caches the six child views of one row, so rebinding a recycled row skips the view lookups.
     */
    private final class ViewHolder
    {
        ImageView more;
        ImageView fileImg;
        TextView fileName;
        TextView fileTime;
        TextView fileSize;
        TextView fileCreator;
    }

    // 获取删除确认对话框 目前为单例
    public SnapConfirmDialog getConfirmDeleteFileDialog()
    {
        // On first use the dialog is built and its OK button is wired to deleteFileFromPan. Later
        // calls reuse it and only reset the message, so the OK handler always deletes whatever
        // getSelectedFile returns when it is tapped.
        if (confirmDeleteFileDialog == null)
        {
            confirmDeleteFileDialog = new SnapConfirmDialog(mContext);
            // 如果是文件则是这个
            if (getSelectedFile().getFileType().equals("file"))
            {
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_from_group_pan);
            } else if (getSelectedFile().getFileType().equals("dir"))
            {
                // 如果是文件夹
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_dir_from_pan);
            }
            confirmDeleteFileDialog.setTitle("提示");
            confirmDeleteFileDialog.setOkButtonClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    deleteFileFromPan();
                }
            });
        } else
        {
            // The message switches between the file and folder confirmation strings. If the type
            // is neither, the text from the previous use stays.
            if (getSelectedFile().getFileType().equals("file"))
            {
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_from_group_pan);
            } else if (getSelectedFile().getFileType().equals("dir"))
            {
                // 如果是文件夹
                confirmDeleteFileDialog.setContent(R.string.confirm_delete_dir_from_pan);
            }
        }

        return confirmDeleteFileDialog;
    }

    public FileVO getSelectedFile()
    {
        // With an empty or null list this returns a new, blank FileVO rather than null. Otherwise
        // it returns the entry at selectPosition, which must still be a valid index.
        FileVO fileVO = new FileVO();
        if (mFileVOs != null && mFileVOs.size() != 0)
        {
            fileVO = mFileVOs.get(selectPosition);
        }
        return fileVO;
    }

    private void sendFile(FileVO mFileVO)
    {
        String targetUserId = "user@mail.example";
        String targetUserName = "测试用户";
        String messageType = "user";

        // 消息数据主体信息
        ReceivedMessageBodyBean mReceivedMessageBodyBean = new ReceivedMessageBodyBean();

        // 生成消息id
        UUID uuid = UUID.randomUUID();
        String mid = uuid.toString();
        mReceivedMessageBodyBean.setId(mid);

        // targetId消息发给谁
        mReceivedMessageBodyBean.setRecipient(targetUserId);
        mReceivedMessageBodyBean.setType(messageType);
        mReceivedMessageBodyBean.setName(targetUserName);
        mReceivedMessageBodyBean.setUserId(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
        mReceivedMessageBodyBean.setOnline(0);
        mReceivedMessageBodyBean.getMessage().setMsg("[网盘文件]");

        mReceivedMessageBodyBean.setSender(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
        // 企信默认0
        mReceivedMessageBodyBean.setMessageType(0);
        mReceivedMessageBodyBean.setTime(System.currentTimeMillis());
        ReceivedMessageFileBean mReceivedMessageFileBean = mReceivedMessageBodyBean.getMessage().getFmfb();
        // 生成文件的markId
        UUID uuid2 = UUID.randomUUID();
        String markId = uuid2.toString();
        mReceivedMessageFileBean.setMarkId(markId);
        mReceivedMessageFileBean.setFrom("pan_file");
        String downloadFileUrl = UrlConstant.getPanUrl() + "pfile/download?id=";
        mReceivedMessageFileBean.setExt(downloadFileUrl + mFileVO.getId());
        mReceivedMessageFileBean.setSelfFlag(true);

        // 文件实体
        BaseFileBean mBaseFileBean = new BaseFileBean();
        mBaseFileBean.setId("548705b2-9686-4df7-9b11-246aa79943a9");
        mBaseFileBean.setName(mFileVO.getName());
        mBaseFileBean.setSize(2438L);
        mBaseFileBean.setExt(downloadFileUrl + mFileVO.getId());
        mBaseFileBean.setFrom("pan_file");
        mBaseFileBean.setSecond(1.5);

    }

}
