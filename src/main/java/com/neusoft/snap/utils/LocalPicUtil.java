/*
 * Collects the paths of up to 50 recently modified JPEG and PNG images from the media store and
 * passes them to a listener. The query runs on a new thread. The result is posted to a Handler
 * built on the thread that called getImages(listener), so the callback runs on that thread, which
 * must have a Looper.
 */
package com.neusoft.snap.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.neusoft.nmaf.utils.MyImageUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @ClassName: LocalPicUtil
 * @Description: TODO(读取本地图片)
 *
 */
public class LocalPicUtil {
    private Context context;

    public LocalPicUtil(Context context) {
        this.context = context;
    }

    public final int MSG_SUCCESS = 1;

    public void getImages(final OnImagesListener listener) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the list built by the private getImages, which is an ArrayList, so
                // the cast holds.
                if (msg.what == MSG_SUCCESS) {
                    listener.onResult((ArrayList<String>) msg.obj);
                }
            }
        };

        new Thread(new Runnable() {

            @Override
            public void run() {
                handler.obtainMessage(MSG_SUCCESS, getImages())
                        .sendToTarget();
            }
        }).start();
    }

    // 最多读取的图片数
    final int MAX_NUM = 50;

    private List<String> getImages() {
        List<String> images = new ArrayList<String>();

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        // Rows are limited to jpeg or png MIME types and sorted newest-modified first, so the
        // limit keeps the most recent images.
        Cursor mCursor = mContentResolver.query(mImageUri, null,
                MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC ");
        int n = 0;

        while (mCursor.moveToNext()) {
            // n counts only accepted paths, so rows with empty or invalid paths do not count
            // toward MAX_NUM.
            if (n >= MAX_NUM)
                break;
            String path = mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            if(NMafStringUtils.isNotEmpty(path)){
                if (NMafStringUtils.startWithIgnoreCase(path, "file://"))
                    path = path.substring("file://".length());

                if (MyImageUtils.isValidImageFile(path)) {
                    images.add(path);
                    n++;
                }
            }
        }

        mCursor.close();

        return images;
    }

    public interface OnImagesListener {
        void onResult(ArrayList<String> images);
    }

}
