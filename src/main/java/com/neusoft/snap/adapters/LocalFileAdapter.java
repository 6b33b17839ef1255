/*
 * Lists File objects as rows. A directory gets a folder icon and only its name, centred
 * vertically; a regular file gets a file icon, its size and its last-modified time. Each bind
 * resets the visibility and the name's layout rule for its case, because recycled rows keep the
 * settings of whatever file they showed before.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 本地文件适配器
 */

public class LocalFileAdapter extends BaseAdapter {
    private Context context = null;
    private List<File> listFile = null;
    private boolean isRoot = true;

    public LocalFileAdapter(Context context, List<File> listFile, boolean isRoot) {
        this.context = context;
        this.listFile = listFile;
        this.isRoot = isRoot;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return listFile.get(position);
    }

    @Override
    public int getCount() {
        return listFile.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final File file = listFile.get(position);
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            // A fresh LayoutInflater is obtained from the context only when a new row is needed;
            // its child views are then cached in the tag.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_category, null);
            mViewHolder.fileImg = (ImageView) convertView
                    .findViewById(R.id.iv_fileimage);
            mViewHolder.fileName = (TextView) convertView
                    .findViewById(R.id.tv_filename);
            mViewHolder.fileTime = (TextView) convertView
                    .findViewById(R.id.tv_filedate);
            mViewHolder.fileSize = (TextView) convertView
                    .findViewById(R.id.tv_filesize);
            mViewHolder.selectImg = (ImageView) convertView
                    .findViewById(R.id.iv_filemore);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        mViewHolder.fileName.setText(file.getName());
        // Formatted as year/month/day hour:minute in the default time zone. The file branch below
        // sets it again.
        mViewHolder
                .fileTime
                .setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(file.lastModified()));
        String fileName = file.getName();
        mViewHolder.fileName.setText(fileName);
        // isDirectory and isFile are checked separately. A path that is neither, such as one that
        // no longer exists, goes through neither branch and keeps the icon, visibility and layout
        // of the recycled row.
        if (file.isDirectory()) {
            mViewHolder.fileImg.setImageResource(R.drawable.pan_dir_icon);
            mViewHolder.fileSize.setVisibility(View.GONE);
            mViewHolder.fileTime.setVisibility(View.GONE);
            mViewHolder.selectImg.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewHolder
                    .fileName.getLayoutParams();
            // Centring the name vertically fills the row once the size and time views are gone.
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            mViewHolder.fileName.setLayoutParams(params);
        }
        if (file.isFile()) {
            mViewHolder.fileImg.setImageResource(R.drawable.pan_file_icon);
            mViewHolder.fileSize.setVisibility(View.VISIBLE);
            mViewHolder.fileTime.setVisibility(View.VISIBLE);
            mViewHolder.selectImg.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewHolder
                    .fileName.getLayoutParams();
            // Passing 0 removes the CENTER_VERTICAL rule, which a row recycled from a directory
            // would otherwise keep.
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            mViewHolder.fileName.setLayoutParams(params);
            long fileSize = file.length();
            // The byte length from File.length is passed through Utils.bytes2kb before display.
            mViewHolder.fileSize.setText(Utils.bytes2kb(fileSize));
            int dot = fileName.indexOf('.');
            if ((dot > -1) && (dot < (fileName.length() - 1))) {
            }

            mViewHolder
                    .fileTime
                    .setText(new SimpleDateFormat("yyyy/MM/dd HH:mm")
                            .format(file.lastModified()));
        }

        return convertView;
    }

    private final class ViewHolder {
        ImageView fileImg;
        TextView fileName;
        TextView fileTime;
        TextView fileSize;
        ImageView selectImg;
    }

}
