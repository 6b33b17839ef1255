/*
 * Builds a voice or video conference from a chosen set of participants and starts it, with the
 * signed-in user shown as host. The participant list lives in the application-wide list from
 * SnapApplication.getTeleMemberList(), which is cleared on entry and changed through the add tile
 * (via SelectMembersActivity) and member taps (removal). After each change, setMembers rebuilds
 * the grid on a worker thread and posts it to the UI thread, where a generation counter drops
 * stale results. Starting joins the member IDs, posts them to the start-conference URL and opens
 * ChannelActivity with a generated channel ID.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapIconTextGridView.MyImageLoader;
import com.neusoft.libuicustom.SnapIconTextGridView.MyItem;
import com.neusoft.libuicustom.SnapIconTextGridView.MyItem.OnItemClickListener;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.SelectMembersListener;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.slidingmenu.Util;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class TeleconfrenceActivity extends NmafFragmentActivity implements OnClickListener{

    CircleImageView creatorImg;
    TextView creatorName;
    SnapIconTextGridView gridViewTeleMembers;
    private final List<MyItem> gridItems = new ArrayList<MyItem>();
    SnapColorButton btnStartTeleConfrence;
    RelativeLayout rlStartTeleConfrence;

    private ImageLoader imageLoader;
    private DisplayImageOptions options1;
    /**当前电话会议类型*/
    private String type;  //两种类型  voice  video
    /**
     * The grid shows at most this many member tiles plus the add tile, so 150 participants give
     * 100 member tiles and 101 tiles in all.
     */
    final int MAX_SHOW_MEMBERS = 100;
    /**
     * Holds the list last passed to setMembers; it starts empty, so the first grid has only the
     * add tile.
     */
    private List<ContactsInfoVO> members = new ArrayList<ContactsInfoVO>();
    /**
     * Raised by each setMembers call; a background build only publishes its tiles if no later call
     * has raised it since.
     */
    private int gridGeneration;
    TextView tvTip1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tele_confrence);
        // Expected to be "voice" or "video"; it picks the tip text here, and both the calling type
        // and the "type" request parameter when the conference starts.
        type = getIntent().getStringExtra("type");
        //在会议参与人列表页面，首先要将上次会议的参与人移除
        SnapApplication.getTeleMemberList().clear();
        initView();
        // Built before setMembers and showPortrait, because grid tiles and the host avatar both
        // load with these options.
        options1 = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.tranparent)
        .showImageForEmptyUri(R.drawable.default_portrait)
        .showImageOnFail(R.drawable.default_portrait)
        .cacheInMemory()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        setMembers(members);
        showPortrait();
    }

    private void initView() {
        
        creatorImg  = (CircleImageView) findViewById(R.id.teleConfrenceAvatar);
        creatorName = (TextView) findViewById(R.id.tvCreaterName);
        tvTip1 = (TextView) findViewById(R.id.tvTip1);
        
        if(type.equals("voice")){
        	tvTip1.setText(getResources().getString(R.string.add_members_to_voice_conference));
        }else if(type.equals("video")){
        	tvTip1.setText(getResources().getString(R.string.add_members_to_video_conference));
        }

        creatorName.setText("主持人：  " + UserProfileManager.getInstance().getCurrentUserInfo().getUserName());

        gridViewTeleMembers = (SnapIconTextGridView) findViewById(R.id.gridview_tele_memebers);
        // Grid tiles load avatars through the shared ImageLoader, reading options1 when each image
        // is shown.
        gridViewTeleMembers.setImageLoader(new MyImageLoader(){
            public void displayImage(String url, ImageView imageView)   {
                ImageLoader.getInstance().displayImage(url, imageView, options1);
            }
            public void cancelDisplayTask(ImageView imageView)  {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        });
        btnStartTeleConfrence = (SnapColorButton) findViewById(R.id.btn_start_tele_confrence);
        btnStartTeleConfrence.setOnClickListener(this);
        rlStartTeleConfrence = (RelativeLayout) findViewById(R.id.rl_start_confrence);
        rlStartTeleConfrence.setOnClickListener(this);
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    public void showPortrait(){
        // The loader is set up here before getInstance() is used for the host avatar.
        Util.initImageLoader(this.getActivity());
        imageLoader = ImageLoader.getInstance();
        String id = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
        String resultURL = UrlConstant.getUserAvatarUrlMiddle(id);

        // If no avatar URL can be built, the default portrait is set as the background instead of
        // loading a bitmap.
        if(!TextUtils.isEmpty(resultURL)){
            imageLoader.loadImage(resultURL,options1,new ImageLoadingListener(){
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
                    creatorImg.setImageBitmap(loadedImage);
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }else{
            creatorImg.setBackgroundResource(R.drawable.default_portrait);
        }

    }

    /**
     * Rebuilds every tile from the given list, with the add tile last; member tiles remove that
     * member when tapped. Tile objects are created off the UI thread, and only the grid update
     * runs on it.
     */
    public void setMembers(final List<ContactsInfoVO> members) {
        this.members = members;
        // The worker thread reads this copy, so later changes to the shared list during the build
        // do not affect it.
        final List<ContactsInfoVO> snapshot = new ArrayList<ContactsInfoVO>(members);
        final int generation = ++gridGeneration;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                final List<MyItem> gridItems = new ArrayList<MyItem>();
                for(int i = 0 ; i < snapshot.size() && i < MAX_SHOW_MEMBERS ; i ++) {
                    ContactsInfoVO org = snapshot.get(i);
                    MyItem item = new MyItem();
                    gridItems.add(item);
                    item.setData(org);
                    item.setImg(UrlConstant.getUserAvatarUrlMiddle(org.getUserId()));
                    item.setTitle(org.getUserName());
                    item.setOnItemClickListener(memberClickListener);
                }

                // The add tile is appended after the member tiles on every build, even when the
                // list is empty.
                MyItem addItem = new MyItem();
                addItem.setTitle("");
                addItem.setImg(new Integer(R.drawable.icon_add_transparent));
                addItem.setImgRoundRadius(0);
                addItem.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onClick(View view, MyItem item) {
                        Intent intent = new Intent();
                        intent.setClass(TeleconfrenceActivity.this, SelectMembersActivity.class);
                        intent.putExtra("myTitle",
                                getString(R.string.title_add_tele_conference_member));
                        // Users already in the conference and the current user go into the exclude
                        // list, with the current user added only once, so none of them can be
                        // picked again.
                        List<ContactsInfoVO> lists = SnapApplication.getTeleMemberList();
                        ArrayList<String> userList = new ArrayList<String>();
                        if(lists != null) {
                        	for(ContactsInfoVO org : lists) {
                        		userList.add(org.getUserId());
                        	}
                        }
                        if(!userList.contains(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())) {
                        	userList.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
                        }
                        intent.putStringArrayListExtra("myExcludeUserIds", userList);

                        // The selection screen reports back through this listener. Chosen contacts
                        // are added to the shared list before setMembers redraws from it, and then
                        // the selection screens are finished.
                        SelectMembersUtils.setCurrentSelectListener(new SelectMembersListener() {
                            @Override
                            public void onSaveDatas(List<SelectBaseVO> listDatas,
                                                    List<NmafFragmentActivity> activitys) {
                                // The selector hands back SelectBaseVO items, which are cast here
                                // to the contact type the shared list holds.
                                List<ContactsInfoVO> datas = (List<ContactsInfoVO>) (List<?>) listDatas;
                                getTopActivity(activitys);
                                SnapApplication.addTeleMemberList(datas);
                                setMembers(SnapApplication.getTeleMemberList());
                                finishAllActivity(activitys);
                            }
                        });
                        startActivity(intent);
                    }
                });
                gridItems.add(addItem);
                TeleconfrenceActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Example: two quick removals start generations 3 and 4; if build 3
                        // finishes last, it sees 4 and returns without overwriting the newer grid.
                        if (generation != gridGeneration) {
                            return;
                        }
                        gridViewTeleMembers.clearData();
                        gridViewTeleMembers.addAllItems(gridItems);
                        gridViewTeleMembers.notifyDataSetChanged();
                    }

                });
            }

        });
        thread.start();
    }
    
    
    /**
     * Tapping a member tile deletes that user from the shared list by user ID and redraws the grid
     * from what remains.
     */
    SnapIconTextGridView.MyItem.OnItemClickListener memberClickListener =  new SnapIconTextGridView.MyItem.OnItemClickListener() {
        @Override
        public void onClick(View view, SnapIconTextGridView.MyItem item) {
            ContactsInfoVO org = (ContactsInfoVO) item.getData();
            String userId = org.getUserId();
            SnapApplication.delTeleMember(userId);
            List<ContactsInfoVO> teleMembers = SnapApplication.getTeleMemberList();
            setMembers(teleMembers);
        }
    };
    
    @Override
    public void onClick(View v) {
        // The button and its surrounding layout both start the conference.
        switch(v.getId()){
            case R.id.btn_start_tele_confrence: 
            case R.id.rl_start_confrence:
                Intent intent = new Intent(this,ChannelActivity.class);
                // Voice sends calling type 257 and video sends 256.
                if(type.equals("voice")){
                    intent.putExtra("EXTRA_CALLING_TYPE", 257);
                }else if(type.equals("video")){
                    intent.putExtra("EXTRA_CALLING_TYPE", 256);
                }
                  
                intent.putExtra("EXTRA_VENDOR_KEY","YOUR_VENDOR_KEY");
                // The channel ID is the current user's ID followed by CommonUtils.getRandomStr(6),
                // and it is also sent to the server as conferenceId.
                String channelId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId()
                						+ CommonUtils.getRandomStr(6);
                intent.putExtra("EXTRA_CHANNEL_ID", channelId);
                RequestParams params = new RequestParams();
                StringBuilder sb = new StringBuilder();
                // With no participants, only a toast appears; nothing is posted and the screen
                // stays open.
                if(SnapApplication.getTeleMemberList().size() == 0){
                    Toast.makeText(this, "请添加会议人员", Toast.LENGTH_SHORT).show();
                }else{
                    // Every ID except the last gets a trailing comma, and the last is appended
                    // bare, so members A, B and C give "A,B,C".
                    for(int i=0;i<SnapApplication.getTeleMemberList().size()-1;i++){
                        ContactsInfoVO cinfo = SnapApplication.getTeleMemberList().get(i);
                        sb.append(cinfo.getUserId() + ",");
                    }
                    sb.append(SnapApplication.getTeleMemberList().get(SnapApplication.getTeleMemberList().size()-1).getUserId());
                    String memberIds = sb.toString();
                    params.put("conferenceId", channelId);
                    params.put("userIdList", memberIds);
                    params.put("type", type);
                    
                    // The handler overrides nothing, so the server's reply does not affect whether
                    // the channel screen opens.
                    ImHelper.getImHttpClient().post(UrlConstant.getStartConfrenceUrl(), params, new JsonHttpResponseHandler() {}); 
                    // This screen finishes before the channel screen starts, so it is not left in
                    // the back stack behind the call.
                    finish();
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

}
