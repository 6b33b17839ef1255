/*
 * Feature-introduction screen with a titled header whose left area goes back. Its initImg method
 * loads an image from a URL into img with Universal Image Loader.
 */
package com.neusoft.snap.pingan.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class FunctionActivity extends NmafFragmentActivity {
    ImageLoader imageLoader;
    DisplayImageOptions options;
    private LinearLayout showLin;
    private ImageView img,img1,img2,img3,img4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_function);
        // The singleton loader is fetched here, and initImg fetches it again.
        imageLoader = ImageLoader.getInstance();
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText("功能介绍");
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void initImg(String imgUrl)
    {
        imageLoader = ImageLoader.getInstance();
        // Besides the drawables for loading, an empty URL and failure, the options cache in memory
        // and on disk, and downsample by powers of two. They decode to RGB_565, which uses 2 bytes
        // per pixel instead of 4 for ARGB_8888, halving bitmap memory.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.pingan_function1) //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.pingan_function1) //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_portrait) //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory() //设置下载的图片是否缓存在内存中
                .cacheOnDisc() //设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The listener is an empty SimpleImageLoadingListener, so no load events are handled.
        imageLoader.displayImage(imgUrl, img, options, new SimpleImageLoadingListener() {

        });
    }
}
