/*
 * Shows one group's details, fetched from the server using the "groupId" intent extra, and lets
 * the user change the group avatar or leave the group. onCreate calls init, which starts an
 * asynchronous "group/home" request. Its success handler fills groupInfo, the views and the list
 * adapter, so goTo, changePhoto and getPhoto depend on that response having arrived. A new avatar
 * comes from the gallery or camera through onActivityResult and is uploaded by commitPhoto.
 * sendContent then confirms it and shows it, with uri, bmp and fromPhoto carrying the image
 * between these steps. Leaving goes through a confirm dialog to exitGroupRequest, which updates
 * the stored group and closes the screen.
 */
package com.neusoft.snap.activities.account;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImageShowActivity;
import com.neusoft.snap.adapters.GroupDetailedInfoAdapter;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.GroupVOToList;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.GroupVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title 圈信息显示界面
 */

public class GroupDetailedInfo extends NmafFragmentActivity {
    /**
     * 返回按钮
     */
    private Button backBtn = null;
    /**
     * 头部文本
     */
    private TextView headText = null;
    /**
     * 添加对话
     */
    private Button addTalkBtn = null;
    /**
     * 信息名称
     */
    private TextView infoName = null;
    /**
     * 列表View
     */
    private ListView detailedInfoListView = null;
    /**
     * 详情适配器
     */
    private GroupDetailedInfoAdapter qDetailedInfoAdapter = null;
    /**
     * 进度
     */
    private RelativeLayout progressBar = null;
    /**
     * 详情圆形照片
     */
    private CircleImageView detailInfoPhoto = null;
    /**
     * 图片加载器
     */
    private ImageLoader imageLoader = null;
    /**
     * 获取圈详细信息
     */
    private GroupVO groupInfo = null;
    /**
     * GroupsDao实例对象
     */
    private GroupsDao mGroupsDao = null;
    /**
     * 改变圈信息文本
     */
    private final int changeStringInfo = 1;
    /**
     * 改变圈头像——来源于相册
     */
    private final int changePhotoFromPhoto = 2;
    /**
     * 改变圈头像——来源于拍照
     */
    private final int changePhotoFromCamera = 3;
    /**
     * Bottom panel holding the avatar source choices. changePhoto shows it, and exit,
     * onBackPressed, closePanel and onActivityResult hide it.
     */
    private LinearLayout panel = null;
    /**
     * Played when the panel appears. The two disappear animations below are loaded from the same
     * resource, and each gets a listener whose callbacks are empty.
     */
    private Animation panelAnimation = null;
    private Animation panelAnimationDisappear = null;
    private Animation panelAnimationDisappear2 = null;
    /**
     * Set to a temp file in init's success handler, then replaced by the saved camera picture
     * before that picture is uploaded.
     */
    private File photoFile = null;
    /**
     * Last picked or captured image. Once it is set, getPhoto shows it instead of the server logo,
     * and sendContent displays it after a camera upload.
     */
    private Uri uri = null;
    /**
     * 组id
     */
    private String id = null;
    /**
     * 退出组
     */
    private TextView exitGroupTV = null;
    /**
     * @param savedInstanceState
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed_info);
        // The shared layout's personal profile rows belong to DetailedInfo; a group has none of them.
        findViewById(R.id.detail_info_profile).setVisibility(View.GONE);
        // Used only by exitGroupRequest, to update the stored group after leaving.
        mGroupsDao = new GroupsDao(GroupDetailedInfo.this);
        // init returns true only when a group id is present but the network is down, and the
        // activity then closes. Without a group id it returns false, and the screen stays open
        // with nothing loaded.
        if (init()) {
            finish();
        }
        
        // Runs even after finish(), because finish does not end onCreate.
        initAnimation();
    }
    
    private void initAnimation() {
        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
        panelAnimationDisappear = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
        // Both listeners have empty bodies, so the end of a disappear animation changes no state.
        // The caller has already set the panel to GONE.
        panelAnimationDisappear.setAnimationListener(new AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                
            }
        });
        
        panelAnimationDisappear2 = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
        panelAnimationDisappear2.setAnimationListener(new AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                
            }
        });
        
    }

    /** 结果返回 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled editors or pickers return another result code and are ignored, which leaves
        // the panel as it was.
        if (RESULT_OK == resultCode) {
            // Result from GroupChangeDetailedInfo, carrying the name of the edited field and its
            // new value.
            if (changeStringInfo == requestCode) {
                String changeflag = data.getStringExtra("changeflag");
                String changevalue = data.getStringExtra("changevalue");
                if (changeflag != null && changevalue != null && changeflag != null && changevalue != null) {
                    // GroupVOToList.setValue applies the flag and value to groupInfo, then the
                    // adapter is re-fed from it so the row shows the change.
                    GroupVOToList.setValue(changeflag, changevalue, groupInfo);
                    qDetailedInfoAdapter.setListItems(groupInfo);
                    qDetailedInfoAdapter.notifyDataSetChanged();
                }
            } else {
                if (changePhotoFromPhoto == requestCode) {
                    // The gallery returns the chosen image as a content URI. A null URI means
                    // nothing usable was picked.
                    if (null != data.getData()) {
                        // 从相册获取图片后提交
                        uri = data.getData();
                        // doFromUriByKX decodes a downscaled preview into bmp, then uploads the
                        // file found at the URI's media path.
                        doFromUriByKX(uri);
                    } else {
                        Toast.makeText(this, getString(R.string.errtochoosepicture), 1000).show();
                    }
                } else if (changePhotoFromCamera == requestCode) {
                    // 从摄像头获取图片提交
                    DateFormat df = new DateFormat();
                    // The file name is the current local time, to the second, followed by .jpg.
                    String name = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

                    // ACTION_IMAGE_CAPTURE without an output URI returns only a small thumbnail
                    // bitmap in the "data" extra. That thumbnail is what gets saved and uploaded.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                    FileOutputStream b = null;
                    File file = new File("/sdcard/myImage/");

                    file.mkdirs();// 创建文件夹
                    String fileName = "/sdcard/myImage/" + name;
                    try {
                        b = new FileOutputStream(fileName);
                        // Quality 100 is the highest JPEG quality setting.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.changequnphotounsuccess), 1000).show();
                        // The finally block still closes the stream. Returning here skips the
                        // panel hiding below, so the panel stays open for another try.
                        return;
                    } finally {
                        if (b != null) {
                            try {
                                b.flush();
                                b.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // photoFile now points at the saved JPEG, replacing the temp file made in
                    // init.
                    photoFile = new File(file, name);
                    if (photoFile != null) {
                        uri = Uri.fromFile(photoFile);
                        // With fromPhoto false, sendContent shows uri rather than bmp once the
                        // server confirms the upload.
                        fromPhoto = false;
                        commitPhoto(photoFile);
                    }
                }
                
                // Reached for every successful result except a text edit, including a gallery
                // result that had no data.
                panel.setVisibility(View.GONE);
                panel.startAnimation(panelAnimationDisappear);
            }
        }
    }

    /** 初始化 */
    public boolean init() {

        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                GroupDetailedInfo.this.finish();
            }
        });
        headText = (TextView) findViewById(R.id.head_text);
        headText.setText(R.string.group_detail);

        addTalkBtn = (Button) findViewById(R.id.btn_add_talk);
        addTalkBtn.setVisibility(View.INVISIBLE);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        // The group to show. With no id, no request is made and the list stays empty.
        id = getIntent().getStringExtra("groupId");

        if (id != null) {
            // Returning true makes onCreate finish the activity.
            if (!CheckNetUtil.isNetworkAvailable()) {
                Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
                return true;
            }

            RequestParams params = new RequestParams();
            params.put("groupId", id);
            // 请求圈
            SnapHttpClient.get("group/home", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // A non-zero code is a server-side error. Its msg is shown and the screen
                        // closes.
                        if (response.getInt("code") != 0) {
                            Toast.makeText(GroupDetailedInfo.this, response.getString("msg"), 1000).show();
                            GroupDetailedInfo.this.finish();
                            return;
                        } else {
                            infoName = (TextView) findViewById(R.id.infoname);
                            detailedInfoListView = (ListView) findViewById(R.id.detailinfolistview);
                            detailInfoPhoto = (CircleImageView) findViewById(R.id.detailedinfocirclephoto);

                            imageLoader = ImageLoader.getInstance();
                            // Reflection.getVOFromJSONObject maps the "result" object onto a
                            // GroupVO.
                            groupInfo = (GroupVO) Reflection.getVOFromJSONObject(response.getJSONObject("result"), GroupVO.class);
                            
                            panel = (LinearLayout) findViewById(R.id.detailinfopanel);
                            
                            exitGroupTV = (TextView) findViewById(R.id.exitgrouptv);
                            // 如果为该群成员并且该用户不是群主 显示退出群按钮
                            if (groupInfo.getMemberState() && !UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(groupInfo.getOwner())) {
                                exitGroupTV.setVisibility(View.VISIBLE);
                            }
                            // A temp file in the data directory. If creating it throws
                            // IOException, the exception is only logged and the views below are
                            // still filled.
                            photoFile = createImageFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        GroupDetailedInfo.this.finish();
                        return;
                    }
                    // This runs after the try block; it is reached past a catch only when the
                    // image file could not be created, with the views already set.
                    imageLoader.displayImage(groupInfo.getGroupSmallLogo(), detailInfoPhoto);

                    // A non-owner sees the group name. The owner sees a prompt string in its
                    // place, since only the owner gets the avatar panel in changePhoto.
                    if (!UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(groupInfo.getOwner())) {
                        infoName.setText(groupInfo.getName());
                    } else {
                        infoName.setText(getResources().getString(R.string.changequnphoto));
                    }

                    // The adapter builds its rows from groupInfo. onActivityResult later refreshes
                    // it with setListItems.
                    qDetailedInfoAdapter = new GroupDetailedInfoAdapter(
                            GroupDetailedInfo.this, groupInfo);
                    detailedInfoListView.setAdapter(qDetailedInfoAdapter);
                    detailedInfoListView
                            .setOnItemClickListener(new OnItemClickListener() {
                                /** 单击事件 */
                                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                                    TextView tv = (TextView) view
                                            .findViewById(R.id.detailinfoitemtext);
                                    // Taps on rows 2 and 3 do nothing. For example, position 1 or
                                    // 4 reaches goTo, while position 2 or 3 is ignored.
                                    if (3 < position || position < 2) {
                                        // 跳转
                                        goTo(position, tv.getText().toString());
                                    }

                                }
                            });
                }

                @Override
                public void onFailure(Throwable error, String content) {
                }
            });
        }
        return false;
    }


    public void goTo(int itemposition, String content) {
        // For the owner, any row except the first opens GroupChangeDetailedInfo, whose result
        // comes back under changeStringInfo. Everyone else, and the owner on row 0, gets
        // OtherPersonInfo.
        if (UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(groupInfo.getOwner())
                && itemposition != 0) {
            // 修改圈资料
            Intent it = new Intent();
            it.setClass(GroupDetailedInfo.this,
                    GroupChangeDetailedInfo.class);
            it.putExtra("itemposition", itemposition);
            it.putExtra("groupId", groupInfo.getGroupId());
            it.putExtra("content", content);
            startActivityForResult(it, changeStringInfo);
        } else {
            // 跳转到个人详细信息中
            Intent it = new Intent();
            it.setClass(GroupDetailedInfo.this, OtherPersonInfo.class);
            // The title comes from the adapter's itemHasBtn, with any position above 2 clamped to
            // index 2. For example, position 5 uses itemHasBtn[2].
            it.putExtra("title",
                    GroupDetailedInfoAdapter.itemHasBtn[itemposition > 2 ? 2
                            : itemposition]);
            it.putExtra("content", content);
            startActivity(it);
        }
    }

    /** 返回键事件 */
    public void exit(View view) {
        // An open avatar panel is hidden first, so only the next press closes the screen.
        if (panel != null && panel.isShown()) {
            panel.setVisibility(View.GONE);
            panel.startAnimation(panelAnimationDisappear);
        } else {
            finish();
        }
    }

    /** 改变照片 */
    public void changePhoto(View view) {
        // A non-owner can only view the large avatar, while the owner gets the source panel.
        // Before the group loads, groupInfo and panel are both null, so nothing happens.
        if (groupInfo != null && !UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(groupInfo.getOwner())){
        	getPhoto(null);
        } else if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(panelAnimation);
        }
    }

    /** 返回按钮 */
    @Override
    public void onBackPressed() {
        // Same rule as exit: close the panel before leaving the screen.
        if (panel != null && panel.isShown()) {
            panel.setVisibility(View.GONE);
            panel.startAnimation(panelAnimationDisappear);
        } else {
            super.onBackPressed();
        }
    }

    /** 摄像机打开 */
    public void cameraOpen(View view) {
        // The result arrives in onActivityResult under changePhotoFromCamera.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, changePhotoFromCamera);
    }

    /** 照相打开 */
    public void photoOpen(View view) {
        // Accepts any image type. The picked content URI arrives under changePhotoFromPhoto.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, changePhotoFromPhoto);
    }

    /** 提交图片 */
    public void commitPhoto(File file) {
        // Without a network, an alert is shown and no upload is attempted.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Utils.showAlertDialog(this, getResources().getString(R.string.loginnonet));
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            RequestParams params = new RequestParams();
            // id is the group id from the intent, sent together with avatarType "group" and the
            // file under "image".
            params.put("id", id);
            params.put("avatarType", "group");

            // 上传照片
            params.put("name", "image");
            try {
                // put throws FileNotFoundException when the file is missing; nothing is then sent.
                params.put("image", file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(this, getString(R.string.changequnphotounsuccess), 1000).show();
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                return;
            }

            // The update takes two steps. The file goes to mobile/avatar/upload, and only a zero
            // code there leads to sendContent, which calls avatar/group/update for the same id.
            SnapHttpClient.postFile(GroupDetailedInfo.this,
                    "mobile/avatar/upload", params,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                // On success the progress bar stays visible, and sendContent hides
                                // it later.
                                if (response.getInt("code") == 0) {
                                    // 提交信息
                                    sendContent();
                                } else {
                                    Toast.makeText(GroupDetailedInfo.this, getString(R.string.changequnphotounsuccess), 1000).show();
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            Toast.makeText(GroupDetailedInfo.this, getString(R.string.changequnphotounsuccess), 1000).show();
                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
        }
    }

    /** 文件创建 */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        // createTempFile adds a unique part between this prefix and ".jpg". Failure to create the
        // file throws IOException back to init's handler.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getDataDirectory()
                .getPath());
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        return image;
    }

    /** 获取图片路径 */
    private String getPhotoPath(Uri uri) {
        // Queries MediaStore for the DATA column of the URI and reads the first row, giving a
        // filesystem path. The cursor's lifecycle is managed by the activity.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
        int actual_image_column_index = actualimagecursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Moving to the first row is required before reading; a fresh cursor sits before the first
        // row.
        actualimagecursor.moveToFirst();
        return actualimagecursor.getString(actual_image_column_index);
    }

    /** 显示照片 */
    private void showPhoto(Uri uri) {
        // imageLoader is normally set in init's success handler. This covers calls made before
        // that handler has run.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        imageLoader.displayImage(uri.toString(), detailInfoPhoto);
    }

    private void doFromUri(Uri uri) {
        // Shows the picked image at once, then uploads the file at its media path.
        showPhoto(uri);
        commitPhoto(new File(getPhotoPath(uri)));
    }

    /** 获取图片 */
    public void getPhoto(View view) {
        Intent it = new Intent();
        // With no group id, the fallback image is the current user's first avatar; otherwise it is
        // the group's large logo. Either fallback is replaced by uri once an image has been picked
        // or taken.
        if (id == null) {
            it.putExtra(
                    "imageUrl",
                    uri == null ? UserProfileManager.getInstance()
                            .getCurrentUserInfo().getAvatars().get(0) : uri
                            .toString());
        } else {
            if (groupInfo == null) {
                // There is nothing to show until the group has loaded.
                return;
            } else {
                it.putExtra("imageUrl",
                        uri == null ? groupInfo.getGroupLargeLogo() : uri.toString());
            }
        }
        it.setClass(this, ImageShowActivity.class);
        startActivity(it);
    }
    
    /** 提交 */
    public void sendContent() {
        // Release builds the URL from the main mobile base plus avatar/group/update and sends the
        // group id as its only item.
        Release release = new Release();
        release.createUrl(UrlConstant.getMainMobileUrls()).append(
                "avatar/group/update");

        release.putItem("id", id);

        release.release(new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        Toast.makeText(
                                GroupDetailedInfo.this,
                                GroupDetailedInfo.this.getResources().getString(
                                        R.string.changequnphotosuccess), 1000)
                                .show();
                        // A gallery upload shows the decoded preview bmp and clears fromPhoto. A
                        // camera upload shows uri through the image loader.
                        if(fromPhoto){
                        	if(bmp != null) {
                                // Color.alpha(255) takes the top byte of 0x000000FF, which is 0,
                                // so the background becomes fully transparent.
                                detailInfoPhoto.setBackgroundColor(Color.alpha(255));
                                detailInfoPhoto.setImageBitmap(bmp);
                                
                                fromPhoto = false;
                        	}
                        } else {
                        	showPhoto(uri);
                        }
                    } else {
                        Toast.makeText(
                                GroupDetailedInfo.this,
                                GroupDetailedInfo.this.getResources().getString(
                                        R.string.changequnphotounsuccess), 1000)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(
                        GroupDetailedInfo.this,
                        GroupDetailedInfo.this.getResources().getString(
                                R.string.changequnphotounsuccess), 1000).show();
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // Hides the progress bar that commitPhoto made visible before the upload.
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    
    /** 关闭面板 */
    public void closePanel(View view){
        // Same hide step as in exit and onBackPressed, but without a null check. It relies on
        // panel having been set when the group loaded.
        panel.setVisibility(View.GONE);
        panel.startAnimation(panelAnimationDisappear);
    }
    
    /** 退出群 */
    public void exitGroup(View view){
        // Only asks for confirmation. The quit request is sent from the dialog's OK button.
        showTwoBtnAlertDialog(getString(R.string.exitgroup), getString(R.string.suretoexitgroup));
    }

    /**
     * 2按钮AlertDialog
     * */
    public void showTwoBtnAlertDialog(String title, String content) {
        // A dialog with no window title. The layout's own title and content views carry the text.
        final Dialog alertDialog = new Dialog(this, R.style.TipDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.task_confirm_dialog);

        TextView titleTV = (TextView)alertDialog.findViewById(R.id.dialog_title);
        titleTV.setText(title);
        
        TextView contentTV = (TextView)alertDialog.findViewById(R.id.dialog_content);
        contentTV.setText(content);
        
        Button okBtn = (Button)alertDialog.findViewById(R.id.okBtn);
        okBtn.setText(getString(R.string.exit));
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes first, and exitGroupRequest then shows the progress bar.
                alertDialog.dismiss();
                
                exitGroupRequest();

            }
        });

        Button cancelBtn = (Button)alertDialog.findViewById(R.id.cancelBtn);
        cancelBtn.setText(getString(R.string.cancel));
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /************************************************************************************************
     * 退出群
     */
    public void exitGroupRequest() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        
        Release release = new Release();
        // Sends the group id to group/member/quit.
        release.createUrl(UrlConstant.getMainMobileUrls()).append("group/member/quit");

        release.putItem("groupId", id);

        release.release(new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        Toast.makeText(
                                GroupDetailedInfo.this,
                                GroupDetailedInfo.this.getResources().getString(
                                        R.string.exitgroupsuccess), 1000)
                                .show();
                        
                        // 将该圈删除
                        mGroupsDao.updateGroupInfo(id, "false");

                        finish();
                    } else {
                        Toast.makeText(
                                GroupDetailedInfo.this,
                                GroupDetailedInfo.this.getResources().getString(
                                        R.string.exitgroupunsuccess), 1000)
                                .show();
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(
                        GroupDetailedInfo.this,
                        GroupDetailedInfo.this.getResources().getString(
                                R.string.exitgroupunsuccess), 1000).show();
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFinish() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Media path of the last gallery pick, read from the DATA column.
     */
    private String path = "";
    /**
     * Downscaled preview of the last gallery pick. sendContent shows it after a successful upload.
     */
    private Bitmap bmp = null;
    /**
     * True while a gallery upload is pending. It tells sendContent to show bmp, and tells
     * doFromUriByKX to recycle a preview that was never shown.
     */
    private boolean fromPhoto = false;
    private void doFromUriByKX(Uri photoUri) {

        // The inSampleSize for the decode. It grows until the byte count divided by it is at most
        // 30 KB.
        int scale = 1;
        ContentResolver cr = this.getContentResolver();

        try {
            // A previous preview bitmap that was never shown is recycled before a new one is
            // decoded, so repeated picks do not keep two bitmaps alive.
            if(bmp != null && fromPhoto) {
                bmp.recycle();
            }
            // Reads the uri field, which onActivityResult set to the same value passed in as
            // photoUri.
            InputStream input = cr.openInputStream(uri);
            try {
                // available() is used as the image's byte size. For example, with 100000 bytes
                // against 30720: 100000/3 = 33333 is still too large, 100000/4 = 25000 fits, so
                // scale ends at 4.
                int size = input.available();

                // 按大小计算缩放比例
                while(size / scale > 30*1024) {
                    scale++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String[] proj = { MediaStore.Images.Media.DATA };   
            // 好像是android多媒体数据库的封装接口，具体的看Android文档   
            Cursor cursor = managedQuery(uri, proj, null, null, null);   
            // 按我个人理解 这个是获得用户选择的图片的索引值  
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
            // 将光标移至开头 ， 这个很重要，不小心很容易引起越界   
            cursor.moveToFirst();   
            // 最后根据索引值获取图片路径
            path = cursor.getString(column_index);
             BitmapFactory.Options opts = new BitmapFactory.Options();//获取缩放像
             // The decoder keeps about one pixel per scale in each dimension, so a scale of 4
             // yields roughly 1/16 of the pixels. The decoder may round values that are not powers
             // of two.
             opts.inSampleSize = scale; 
             bmp = BitmapFactory.decodeFile(path, opts); 
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // getColumnIndexOrThrow raises IllegalArgumentException when the query has no DATA
            // column. The user is told, and nothing is uploaded. A FileNotFoundException is only
            // logged, and the upload continues.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.errtochoosepicture), 1000).show();
            return;
        }
        // The path is queried again for the upload. A null path stops the flow before any upload.
        String photoPath = getPhotoPath(uri);
        if (photoPath == null) {
            Toast.makeText(this, getString(R.string.errtochoosepicture), 1000).show();
            return;
        }
        // Set only once an upload is about to start, so that sendContent knows to show bmp.
        fromPhoto = true;
        commitPhoto(new File(photoPath));
    }

}
