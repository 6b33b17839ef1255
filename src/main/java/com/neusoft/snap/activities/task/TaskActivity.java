/*
 * Runs the task screen: onCreate inflates task_main, binds the views, fills the user card and
 * starts a Timer that fires at once and then every 15 seconds. Each tick posts message 1 to the
 * main-thread handler, which sends the count request so the bubble TextView is only touched on the
 * UI thread. Menu clicks set FRAGEMENT_FLAG, show a press circle and post a Runnable that hides it
 * again and, for four entries, hands a fragment to changeFragment. onDestroy cancels the Timer, so
 * initTimer must already have run by then. Cache size and cache clearing helpers and a logout
 * confirmation dialog sit beside this flow.
 */
package com.neusoft.snap.activities.task;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.fragments.AssignTaskFragment;
import com.neusoft.snap.fragments.CompeletedFagment;
import com.neusoft.snap.fragments.NotificationFragment;
import com.neusoft.snap.fragments.WaitToDoFragement;
import com.neusoft.snap.reponse.NotiCountResponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.CircularProgressDrawable;
import com.neusoft.snap.views.slidingmenu.Util;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Task screen with five side-menu tabs. Tabs 1 to 4 swap the fragment in main_fragment after a short
 * press flash, and tab 5 only flashes. It also shows the current user's card and the notification
 * count bubble.
 */
public class TaskActivity extends NmafFragmentActivity implements View.OnClickListener, Animation.AnimationListener {


    /**
     * The four fragments are created once in initView and reused by every changeFragment call, so
     * returning to an entry puts the same instance back into main_fragment.
     */
    private NotificationFragment notificationFragment;
    private WaitToDoFragement waitToDoFragement;
    private AssignTaskFragment assignTaskFragment;
    private CompeletedFagment compeletedFagment;
    private RelativeLayout contactLayout;

    private RelativeLayout notificationLout;

    private RelativeLayout feedLayout;
    private RelativeLayout groupLout;

    private RelativeLayout departLout;

    private CircleImageView portraitMain;
    private TextView departmentTxt;
    private TextView rankTxt;
    private TextView userName;


    /**
     * The five trans and yellow image pairs are only ever hidden together, by selectImgChange.
     */
    private ImageView transImg1;

    private ImageView transImg2;
    private ImageView transImg3;
    private ImageView transImg4;
    private ImageView transImg5;

    private ImageView yellowImg1;
    private ImageView yellowImg2;
    private ImageView yellowImg3;
    private ImageView yellowImg4;
    private ImageView yellowImg5;

    private Animation selectAnimation;

    private String rank;
    private CircularProgressDrawable progressDrawable;
    private RelativeLayout progressBar;
    private float completion;


    private String username;
    private String department;
    private String userId;

    /**
     * The numbered circles are press highlights: setDownBg shows one at click time and setUpBg
     * removes it (GONE) when the delayed Runnable runs.
     */
    private Animation yellowAnimation;

    private ImageView yellowCircle1;
    private ImageView yellowCircle2;
    private ImageView yellowCircle3;
    private ImageView yellowCircle4;
    private ImageView yellowCircle5;

    String photoUrl;
    private ImageLoader imageLoader;
    private String portraitUrlSmall = "";
    private String portraitUrlBig = "";
    /**
     * Last chosen menu entry, 1 to 5, set in onClick; for the third entry it changes only inside
     * the delayed Runnable, not at click time.
     */
    private int FRAGEMENT_FLAG = 1;
    private TextView waitNotificationTxt;
    /**
     * Bound to the view id feedNotification, not notiNotification; this is the bubble that
     * sendNotiCountRequest shows, hides and fills.
     */
    private TextView notiNotificationTxt;

    /**
     * 通知数量
     */
    private NotiCountResponse notiCountResponse;

    /**
     * 定时器
     */
    private Timer timer;
    /**
     * Created in initTimer and run on the Timer's own background thread, which is why it only
     * posts a message instead of touching views.
     */
    private TimerTask task;

    /**
     * 获取通知数量URL
     */
    private String NOTIFY_COUNT_URL = "notification/countTip.ajax";

    /**
     * 获取通知数量
     */
    public void sendNotiCountRequest() {
        RequestParams params = new RequestParams();
        params.put("type", "notificationTypeTaskListMobile");

        JsonHttpResponseHandler hand = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final JSONObject response) {
                // Each success replaces the field with a fresh parse, so it always holds the
                // latest reply rather than merging with earlier ones.
                notiCountResponse = new NotiCountResponse();
                notiCountResponse.parseJson(response);
                // Only a result of "0" updates the bubble; any other result code leaves it exactly
                // as the previous tick left it.
                if ("0".equals(notiCountResponse.getResult())) {

                    /**
                     * 显示小气泡
                     */
                    String amount = notiCountResponse.getAmount();
                    // An amount of "0" hides the bubble; any other string, for example "3", is
                    // shown as the bubble text.
                    if (!"0".equals(notiCountResponse.getAmount())) {
                        notiNotificationTxt.setVisibility(View.VISIBLE);
                        notiNotificationTxt.setText(amount);
                    } else {
                        notiNotificationTxt.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failed request hides the bubble, so a stale count is not left on screen.
                notiNotificationTxt.setVisibility(View.INVISIBLE);
            }
        };
        SnapHttpClient.get(NOTIFY_COUNT_URL, params, hand);
    }

    /**
     * Delays in milliseconds between showing a press circle and running its Runnable: 100 for
     * entries 1 to 4, 50 for entry 5.
     */
    private int postTime = 100;
    private int postTimeCalender = 50;
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there;
     * what 1 is the only message acted on, and any other value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:/*通知-通知数量监听*/
                    sendNotiCountRequest();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_main);
        // The image loader is initialised and fetched before initView, because initInfo inside
        // initView uses imageLoader to display the portrait.
        Util.initImageLoader(TaskActivity.this);
        imageLoader = ImageLoader.getInstance();
        initView();
        // Runs after initView: the first tick has zero delay, and its message leads to
        // notiNotificationTxt being updated.
        initTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further 15-second ticks; a message the task already posted to handler is not
        // removed by this call.
        timer.cancel();
    }

    /**
     * 初始化views
     */
    private void initView() {
        feedLayout = (RelativeLayout) findViewById(R.id.feedLayout);
        notificationLout = (RelativeLayout) findViewById(R.id.notificationLayout);
        contactLayout = (RelativeLayout) findViewById(R.id.contactLayout);


        portraitMain = (CircleImageView) findViewById(R.id.portraitMain);

        departmentTxt = (TextView) findViewById(R.id.departmentTxt);
        rankTxt = (TextView) findViewById(R.id.rankTxt);
        userName = (TextView) findViewById(R.id.userName);

        transImg1 = (ImageView) findViewById(R.id.transImg1);

        transImg2 = (ImageView) findViewById(R.id.transImg2);
        transImg3 = (ImageView) findViewById(R.id.transImg3);
        transImg4 = (ImageView) findViewById(R.id.transImg4);
        transImg5 = (ImageView) findViewById(R.id.transImg5);


        yellowImg1 = (ImageView) findViewById(R.id.yellowImg1);
        yellowImg2 = (ImageView) findViewById(R.id.yellowImg2);
        yellowImg3 = (ImageView) findViewById(R.id.yellowImg3);
        yellowImg4 = (ImageView) findViewById(R.id.yellowImg4);
        yellowImg5 = (ImageView) findViewById(R.id.yellowImg5);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        groupLout = (RelativeLayout) findViewById(R.id.groupLout);
        departLout = (RelativeLayout) findViewById(R.id.departLout);
        waitNotificationTxt = (TextView) findViewById(R.id.notiNotification);/*代办事项小红点*/
        notiNotificationTxt = (TextView) findViewById(R.id.feedNotification);/*通知小气泡*/


        yellowCircle5 = (ImageView) findViewById(R.id.yellowCirle5);

        notificationFragment = new NotificationFragment();
        compeletedFagment = new CompeletedFagment();
        assignTaskFragment = new AssignTaskFragment();
        waitToDoFragement = new WaitToDoFragement();
        yellowCircle1 = (ImageView) findViewById(R.id.yellowCirle1);
        yellowCircle2 = (ImageView) findViewById(R.id.yellowCirle2);
        yellowCircle3 = (ImageView) findViewById(R.id.yellowCirle3);
        yellowCircle4 = (ImageView) findViewById(R.id.yellowCirle4);
        // The screen opens on assignTaskFragment, the same fragment the fourth menu entry selects.
        changeFragment(assignTaskFragment);

        // Runs after the user card TextViews and portraitMain are bound, since it writes into
        // them.
        initInfo();
        feedLayout.setOnClickListener(this);
        notificationLout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        groupLout.setOnClickListener(this);
        departLout.setOnClickListener(this);


    }

    /**
     * 初始化设置个人信息
     */
    private void initInfo() {
        rank = UserProfileManager.getInstance().getCurrentUserInfo().getPos();
        username = UserProfileManager.getInstance().getCurrentUserInfo().getUserName();
        department = UserProfileManager.getInstance().getCurrentUserInfo().getDept();
        userId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
        rankTxt.setText(rank);
        departmentTxt.setText(department);
        userName.setText(username);

        // The portrait URL is read from the neusoft-photo preferences under the key small; a
        // missing (null) or empty value falls back to default_portrait as the background.
        SharedPreferences sharedPreferences = getSharedPreferences("neusoft-photo", MODE_PRIVATE);
        photoUrl = sharedPreferences.getString("small", null);
        if (!TextUtils.isEmpty(photoUrl)) {
            imageLoader.displayImage(photoUrl, portraitMain);
        } else {
            portraitMain.setBackgroundResource(R.drawable.default_portrait);
        }
    }


    /**
     * 初始化获取通知数量定时器
     */
    private void initTimer() {
        // schedule with delay 0 and period 1000 * 15 = 15000 ms fires immediately, then roughly
        // every 15 seconds until onDestroy cancels the Timer.
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        timer.schedule(task, 0, 1000 * 15);
    }

    /**
     * 切换显示图标
     */
    private void selectImgChange(int FRAGEMENT_FLAG) {
        // Every call resets the same ten views to INVISIBLE, whatever flag is passed.
        transImg1.setVisibility(View.INVISIBLE);
        yellowImg1.setVisibility(View.INVISIBLE);
        transImg2.setVisibility(View.INVISIBLE);
        yellowImg2.setVisibility(View.INVISIBLE);
        transImg3.setVisibility(View.INVISIBLE);
        yellowImg3.setVisibility(View.INVISIBLE);
        transImg4.setVisibility(View.INVISIBLE);
        yellowImg4.setVisibility(View.INVISIBLE);
        transImg5.setVisibility(View.INVISIBLE);
        yellowImg5.setVisibility(View.INVISIBLE);

    }

    /**
     * Builds a 300 ms animation of progressDrawable: flag 1 fills progress from 0 to
     * SnapApplication.completion, any other flag empties it from that value back to 0, while a
     * ring colour animator runs alongside.
     */
    private Animator prepareStyle2Animation(int flag) {

        AnimatorSet animation = new AnimatorSet();
        ObjectAnimator progressAnimation;

        if (flag == 1) {
            progressAnimation = ObjectAnimator.ofFloat(progressDrawable, "progress", 0, SnapApplication.completion);
        } else {
            progressAnimation = ObjectAnimator.ofFloat(progressDrawable, "progress", SnapApplication.completion, 0);
        }

        progressAnimation.setDuration(300);
        progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // Start and end both use progressbar_portrait, so the colour animator keeps the ring at
        // that colour for the whole 300 ms.
        int startColor = getResources().getColor(R.color.progressbar_portrait);
        int endColor = getResources().getColor(R.color.progressbar_portrait);

        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(progressDrawable, "ringColor", startColor, endColor);
        // ArgbEvaluator blends the packed ARGB ints channel by channel; plain int interpolation
        // would mix the channel bits and give wrong colours.
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(300);

        animation.playTogether(progressAnimation, colorAnimator);
        return animation;
    }

    @Override
    public void onClick(View v) {
        // Each menu case shows its circle immediately and acts after a short delay so the press
        // stays visible; each click creates a new Handler on the UI thread to run the Runnable.
        switch (v.getId()) {
            case R.id.feedLayout:
                FRAGEMENT_FLAG = 1;
                setDownBg(yellowCircle1);

                Handler h1 = new Handler();
                h1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpBg(yellowCircle1);
                        changeFragment(notificationFragment);
                    }
                }, postTime);

                break;
            case R.id.notificationLayout:
                FRAGEMENT_FLAG = 2;
                setDownBg(yellowCircle2);

                Handler h2 = new Handler();
                h2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpBg(yellowCircle2);
                        changeFragment(waitToDoFragement);
                    }
                }, postTime);
                break;
            case R.id.contactLayout:
                setDownBg(yellowCircle3);

                Handler h3 = new Handler();
                h3.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpBg(yellowCircle3);
                        // Unlike the other entries, the flag for this one is set 100 ms after the
                        // click, when the Runnable runs.
                        FRAGEMENT_FLAG = 3;
                        changeFragment(compeletedFagment);
                    }
                }, postTime);
                break;
            case R.id.groupLout:
                FRAGEMENT_FLAG = 4;
                setDownBg(yellowCircle4);

                Handler h4 = new Handler();
                h4.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpBg(yellowCircle4);
                        changeFragment(assignTaskFragment);
                    }
                }, postTime);
                break;
            // The fifth entry uses the 50 ms delay and only hides its circle; the fragment in
            // main_fragment stays as it was.
            case R.id.departLout:
                FRAGEMENT_FLAG = 5;
                setDownBg(yellowCircle5);

                Handler h5 = new Handler();
                h5.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpBg(yellowCircle5);
                    }
                }, postTimeCalender);
                break;
            case R.id.headLeftLayout:

                break;
            // Opens a fresh confirmation dialog on every click.
            case R.id.logoutBtn:
                showDialog();
                break;
        }
    }

    /**
     * 清空缓存
     */
    private void clearCache() {
        // Only entries directly inside the external and internal cache directories are deleted;
        // File.delete on a directory that still has content returns false, so nested files stay.
        File fileDir = getExternalCacheDir();
        File cacheDir = getCacheDir();//内部存储
        // getExternalCacheDir returns null when shared storage is unavailable, hence the null test
        // before listing.
        if (fileDir != null && fileDir.exists() && fileDir.isDirectory()) {
            for (File item : fileDir.listFiles()) {
                item.delete();
            }
        }
        if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
            for (File item : cacheDir.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * 获取缓存大小
     */
    private String getCacheSize(File fileDir, File cacheDir) {

        // Running byte total across both directories; it stays 0 when both directories are absent
        // or empty.
        long size = 0;
        long len = 0;
        String cacheSize = "0MB";
        FileInputStream in;
        // "#.00" always prints two decimals and no leading zero below 1, so 0.5 becomes ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        if (fileDir != null && fileDir.exists() && fileDir.isDirectory()) {
            for (File item : fileDir.listFiles()) {
                try {
                    in = new FileInputStream(item);
                    // The stream's available() value is taken as the file's byte count; a file
                    // that cannot be opened prints its trace and adds nothing.
                    len = in.available();
                    size = size + len;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
            for (File item : cacheDir.listFiles()) {
                try {
                    in = new FileInputStream(item);
                    len = in.available();
                    size = size + len;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // Units switch at powers of 1024: 500 gives "500.00B", 1536 gives 1536 / 1024 = "1.50KB",
        // 2097152 gives "2.00MB".
        if (size == 0) {
            cacheSize = "0B";
        } else if (size < 1024) {
            cacheSize = df.format((double) size) + "B";
        } else if (size < 1048576) {
            double dSize = (double) size / (double) 1024;
            cacheSize = df.format(dSize) + "KB";
        } else if (size < 1073741824) {
            double dSize = (double) size / (double) 1048576;
            cacheSize = df.format(dSize) + "MB";
        } else {
            double dSize = (double) size / (double) 1073741824;
            cacheSize = df.format(dSize) + "GB";
        }

        return cacheSize;

    }

    /**
     * Shows the press circle; paired with setUpBg, which uses GONE so the hidden circle takes no
     * layout space.
     */
    private void setDownBg(ImageView yellowCircle) {
        yellowCircle.setVisibility(View.VISIBLE);
    }


    private void setUpBg(ImageView yellowCircle) {
        yellowCircle.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Builds a new dialog on each call; the OK button only dismisses it.
     */
    public void showDialog() {
        final SnapConfirmDialog confirmDialog = new SnapConfirmDialog(TaskActivity.this);
        confirmDialog.setContent(getResources().getString(R.string.confirm_logout));
        confirmDialog.setTitle(R.string.confirm_tip);

        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Replaces whatever main_fragment holds with targetFragment under the tag "fragment", with a
     * fade; commit schedules the swap on the main thread rather than running it at once.
     */
    private void changeFragment(Fragment targetFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment, targetFragment, "fragment").setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

    }
}
