/*
 * Builds the "more" screen, which shows the current account name, avatar, app version and cache
 * size, plus rows that open other screens. onResume refreshes the name and measures the cache on a
 * background thread, posting the formatted size back to the UI. Clearing the cache goes through a
 * confirm dialog; deletion then runs on its own thread and the label is set to "0B". The avatar is
 * loaded through the image loader in initView. It is reloaded in onActivityResult when the account
 * screen returns result code BACK_FROM_PERSONEL. An UpdateUserInfoMsg UI event rewrites the
 * account name.
 */
package com.neusoft.snap.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapShareDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.account.DetailedInfo;
import com.neusoft.snap.activities.feed.FeedListActivity;
import com.neusoft.snap.activities.im.AsSnapActivity;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.pingan.activity.FunctionActivity;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.slidingmenu.Util;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class MoreFragment extends NmafBaseFragment implements View.OnClickListener {
    private TextView cacheSize;// 缓存大小
    private ImageLoader imageLoader;
    private RelativeLayout clearCache, accountManage, feedApps, asSnap,
            asFunction;
    View view;
    private CircleImageView circleImg;
    boolean first = true;
    /**
     * Result code onActivityResult waits for from the account detail screen, which is started with
     * request code 0.
     */
    private final int BACK_FROM_PERSONEL = -8;
    /**
     * Filled in onActivityResult from avatars index 0 (small) and index 1 (big).
     */
    private String portraitUrlSmall = "";
    private String portraitUrlBig = "";
    private TextView tvAccount;
    private TextView tvSnapVersion;
    private GroupsDao mGroupsDao;
    private ContactsDao mContactsDao;
    private DisplayImageOptions options1;
    private View vgSetting;

    private LinearLayout mShareLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.more, container, false);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PersonalInfoVO vo = UserProfileManager.getInstance().getCurrentUserInfo();
        // Falls back to an empty name when no user info is loaded, so setText never receives null.
        String accountName = "";
        if (vo != null) {
            accountName = vo.getUserName();
        }
        Log.e("获取的姓名", accountName);
        tvAccount.setText(accountName);
        // Sizing walks the cache directories, so it runs off the main thread. The activity is
        // re-checked because the fragment may be detached by the time sizing ends, and the label
        // is then updated on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String cacheSizeStr = getCacheSize();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cacheSize.setText(cacheSizeStr);
                        }
                    });

                }
            }
        }).start();

        first = false;
    }

    private void initView() {
        SnapTitleBar titleBar = (SnapTitleBar) view.findViewById(R.id.title_bar);
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mGroupsDao = new GroupsDao(getActivity());
        mContactsDao = new ContactsDao(getActivity());
        cacheSize = (TextView) view.findViewById(R.id.cache_size);
        cacheSize.setText("");
        clearCache = (RelativeLayout) view.findViewById(R.id.clear_cache);
        clearCache.setOnClickListener(this);
        feedApps = (RelativeLayout) view.findViewById(R.id.feed_apps);
        feedApps.setOnClickListener(this);
        // The friends-cycle flag shows or hides the feed row together with its two separator views
        // so no stray divider remains.
        if (UserProfileManager.getInstance().isShowFriendsCycle()) {
            feedApps.setVisibility(View.VISIBLE);
            view.findViewById(R.id.feed_view1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.feed_view2).setVisibility(View.VISIBLE);
        } else {
            feedApps.setVisibility(View.GONE);
            view.findViewById(R.id.feed_view1).setVisibility(View.GONE);
            view.findViewById(R.id.feed_view2).setVisibility(View.GONE);
        }
        accountManage = (RelativeLayout) view.findViewById(R.id.acount_manage);
        accountManage.setOnClickListener(this);
        asSnap = (RelativeLayout) view.findViewById(R.id.as_snap);
        asFunction = (RelativeLayout) view.findViewById(R.id.as_function);
        asFunction.setOnClickListener(this);
        // The about flag toggles the about row and its separator the same way.
        if (UserProfileManager.getInstance().isShowAbout()) {
            asSnap.setVisibility(View.VISIBLE);
            view.findViewById(R.id.as_view1).setVisibility(View.VISIBLE);
        } else {
            asSnap.setVisibility(View.GONE);
            view.findViewById(R.id.as_view1).setVisibility(View.GONE);
        }
        asSnap.setOnClickListener(this);
        tvSnapVersion = (TextView) view.findViewById(R.id.tv_snap_version);
        // circleImg receives the avatar bitmap. The options built next show a transparent stub
        // while loading, the default portrait for an empty URI and the transparent image on
        // failure. They cache in memory and on disk, downsample by powers of two and decode as
        // RGB_565, two bytes per pixel.
        circleImg = (CircleImageView) view.findViewById(R.id.acount_img);
        // 配置显示图片参数
        options1 = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.tranparent).cacheInMemory()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        tvAccount = (TextView) view.findViewById(R.id.tv_account);
        vgSetting = view.findViewById(R.id.setting);
        vgSetting.setOnClickListener(this);
        // Must come after options1 and circleImg are assigned, since showPortrait uses both.
        showPortrait();
        tvSnapVersion.setText(SnapUtils.getCurAppVersionName(getActivity()));
        mShareLayout = (LinearLayout) view.findViewById(R.id.more_share);
        mShareLayout.setOnClickListener(this);
    }

    @UIEventHandler(UIEventType.UpdateUserInfoMsg)
    public void eventOnUpdateUserInfo(UIEvent uiEvent) {
        if (null != tvAccount) {
            tvAccount.setText(UserProfileManager.getInstance().getCurrentUserInfo().getUserName());
        }
    }

    public void showPortrait() {
        // The loader is initialised before getInstance, and the URL is derived from the current
        // user id. Only a completed load sets the bitmap, so a failed load leaves the stub in
        // place; an empty URL falls back to the default portrait as background.
        Util.initImageLoader(getActivity());
        imageLoader = ImageLoader.getInstance();
        String photoUrl = UrlConstant.getUserAvatarUrlLarge(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
        if (!TextUtils.isEmpty(photoUrl)) {
            imageLoader.loadImage(photoUrl, options1, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    circleImg.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            circleImg.setBackgroundResource(R.drawable.default_portrait);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clear_cache) {
            // 是否已经清除
            if ("0B".equals(getCacheSize())) {
                Toast.makeText(getActivity(), R.string.cache_null, Toast.LENGTH_SHORT).show();
            } else {
                showClearDialog(getCacheSize());
            }
        } else if (id == R.id.setting) {
            // Settings opens as a fragment through ContactUtils, while the other rows start
            // activities.
            ContactUtils.openFragment(getActivity(), SettingFragment.class, null);
        } else if (id == R.id.feed_apps) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), FeedListActivity.class);
            startActivity(intent);
        } else if (id == R.id.acount_manage) {
            Intent intent2 = new Intent().setClass(getActivity(),
                    DetailedInfo.class);
            // Started for a result so that the avatar change can be picked up in onActivityResult.
            startActivityForResult(intent2, 0);
        } else if (id == R.id.as_snap) {
            Intent intent3 = new Intent();
            intent3.setClass(getActivity(), AsSnapActivity.class);
            startActivity(intent3);
        } else if (id == R.id.more_share) {
            showShare();
        } else if (id == R.id.as_function) {
            Intent funcIntent = new Intent();
            funcIntent.setClass(getActivity(), FunctionActivity.class);
            startActivity(funcIntent);
        }
    }

    private void showShare() {
        SnapShareDialog dialog = new SnapShareDialog();
        // A freshly built dialog is never added yet, so this always shows it through the
        // activity's support fragment manager under the tag "share_dialog".
        if (!dialog.isAdded()) {
            dialog.show(getActivity().getSupportFragmentManager(), "share_dialog");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes are ignored. A null avatar list returns early. Otherwise index 0 is
        // displayed as the small portrait, and an empty first entry restores the default portrait
        // background.
        if (resultCode == BACK_FROM_PERSONEL) {
            if (UserProfileManager.getInstance().getCurrentUserInfo().getAvatars() == null) {
                return;
            }
            if (!TextUtils.isEmpty(UserProfileManager.getInstance().getCurrentUserInfo().getAvatars().get(0))) {
                portraitUrlSmall = UserProfileManager.getInstance().getCurrentUserInfo().getAvatars().get(0);
                portraitUrlBig = UserProfileManager.getInstance().getCurrentUserInfo().getAvatars().get(1);
                imageLoader.displayImage(portraitUrlSmall, circleImg);
            } else {
                circleImg.setBackgroundResource(R.drawable.default_portrait);
            }
        }
    }


    /**
     * Returns the external and internal cache directories of the current context. When the
     * fragment is detached, or the lookup throws, it returns an empty array instead, and sizing
     * and deletion then get nothing to walk.
     */
    File[] getMyCacheDirOrFiles() {
        File[] rtn;
        Context context = getActivity();
        if (context != null) {
            try {
                rtn = new File[]{context.getExternalCacheDir(), context.getCacheDir()};
            } catch (Exception ex) {
                ex.printStackTrace();
                rtn = new File[0];
            }
        } else {
            rtn = new File[0];
        }
        return rtn;
    }

    /**
     * 获取缓存
     */
    private String getCacheSize() {

        // Sums both directories and formats the total through NMafStringUtils; onClick compares
        // this text with "0B".
        long cacheSize = MyFileUtils.calculateCommonFileSize(getMyCacheDirOrFiles());
        String rtn = NMafStringUtils.formatFileSize(cacheSize);
        return rtn;
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // Deletion runs on a background thread and is not awaited, so the caller goes on before
        // the files are gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyFileUtils.deleteFileOrDirs(getMyCacheDirOrFiles());
            }
        }).start();
    }

    /**
     * 清除缓存弹窗
     */
    public void showClearDialog(String msg) {
        final SnapConfirmDialog confirmDialog = new SnapConfirmDialog(
                getActivity());
        // The dialog body is a fixed string rendered through Html.fromHtml; the title and OK
        // button share the clear-cache string resource.
        String content = "当前缓存是否清除";
        confirmDialog.setContent(Html.fromHtml(content));
        confirmDialog.setTitle(R.string.clear_cache_2);
        confirmDialog.setOkButtonText(getResources().getString(R.string.clear_cache_2));
        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label is set to "0B" straight away instead of waiting for the deletion
                // thread; the next onResume measures the real size again.
                confirmDialog.dismiss();
                clearCache();
                cacheSize.setText("0B");
            }
        });
        confirmDialog.show();
    }
}
