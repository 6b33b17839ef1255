/*
 * Turns FeedListVO items into feed rows: getView fills the avatar, name, text, time, optional
 * picture, scope, location, attachment, favor, favorite and comment indicators, and wires taps to
 * the detail and personal pages. Counts and flags are kept as strings, and toInt reads them as 0
 * when they cannot be parsed. The change methods write new strings back into the same shared list
 * and call notifyDataSetChanged so the list redraws. The position sent to the detail screen is the
 * index those change methods take.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.activities.feed.FeedDetailActivity;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.vo.FeedListVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 动态列表的adapter（全部动态、部门/群组/个人主页的动态）<br>
 * The favor/favorite/comment methods apply a change made on the detail screen to one row: they
 * update its flag or count and redraw.
 */
public class FeedListAdapter extends android.widget.BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<FeedListVO> list;
    /**
     * Shared ImageLoader singleton; the options below apply only to the avatar, and the feed
     * picture uses the loader's defaults.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    /**
     * @param mode 0 全部动态列表, 1 主页中的动态列表
     */
    public FeedListAdapter(Context context, ArrayList<FeedListVO> list, int mode) {
        this.context = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        // Avatars show the default portrait while loading, on an empty URL and on failure. RGB_565
        // and in-sample scaling keep decoded bitmaps small, and results are cached in memory and
        // on disc.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.default_portrait).showStubImage(R.drawable.default_portrait)
                .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** 赞 */
    public void favorPublic(int position) {
        FeedListVO feed = list.get(position);
        feed.setSupportFlag("true");
        // Null or unparsable counts start from 0: "5" becomes "6", and "abc" becomes "1".
        feed.setSupportAmount(String.valueOf(toInt(feed.getSupportAmount()) + 1));
        notifyDataSetChanged();
    }

    /** 取消赞 */
    public void favorNotPublic(int position) {
        FeedListVO feed = list.get(position);
        feed.setSupportFlag("false");
        // Clamped at zero so the count never goes negative: "0" stays "0", and "3" becomes "2".
        feed.setSupportAmount(String.valueOf(Math.max(0, toInt(feed.getSupportAmount()) - 1)));
        notifyDataSetChanged();
    }

    /** 收藏 */
    public void favoritePublic(int position) {
        list.get(position).setFavoriteFlag("true");
        notifyDataSetChanged();
    }

    /** 取消收藏 */
    public void favoriteNotPublic(int position) {
        list.get(position).setFavoriteFlag("false");
        notifyDataSetChanged();
    }

    /** 评论 */
    public void commentPublic(int position) {
        FeedListVO feed = list.get(position);
        feed.setCommentAmount(String.valueOf(toInt(feed.getCommentAmount()) + 1));
        notifyDataSetChanged();
    }

    /** 删除评论 */
    public void commentNotPublic(int position) {
        FeedListVO feed = list.get(position);
        feed.setCommentAmount(String.valueOf(Math.max(0, toInt(feed.getCommentAmount()) - 1)));
        notifyDataSetChanged();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is given either its shown or its hidden state
        // each time and never keeps the previous item's state.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_feed_list, parent, false);
        }
        final FeedListVO feed = list.get(index);

        ImageView portrait = ViewHolder.get(convertView, R.id.portraitFeed);
        imageLoader.displayImage(feed.getUserAvatarUrl(), portrait, options);
        ((TextView) ViewHolder.get(convertView, R.id.itemNameFeed)).setText(feed.getUserName());
        ((TextView) ViewHolder.get(convertView, R.id.feedTxt)).setText(feed.getContent());
        ((TextView) ViewHolder.get(convertView, R.id.itemTimeTxt)).setText(formatTime(feed.getCreateTime()));

        ImageView feedImg = ViewHolder.get(convertView, R.id.feedImg);
        // A hidden picture is set to GONE rather than INVISIBLE, so a row without a picture takes
        // no space for it.
        if (isBlank(feed.getMthumbnailUrl())) {
            feedImg.setVisibility(View.GONE);
        } else {
            feedImg.setVisibility(View.VISIBLE);
            imageLoader.displayImage(feed.getMthumbnailUrl(), feedImg);
        }

        // The layout id and the text id are the same here, so the scope text view itself is hidden
        // when the scope is blank.
        showText(convertView, R.id.itemFromTxt, R.id.itemFromTxt, feed.getScopeName());
        showText(convertView, R.id.locationLout, R.id.locTxt, feed.getPositionDes());
        showText(convertView, R.id.attchmentLout, R.id.attachmentTxt, feed.getAttachment());

        // Only the exact string "true" counts as set; any other value, including null, shows the
        // gray icon.
        boolean supported = "true".equals(feed.getSupportFlag());
        ViewHolder.get(convertView, R.id.favorImg).setBackgroundResource(
                supported ? R.drawable.favor_blue : R.drawable.favor_gray);
        ((TextView) ViewHolder.get(convertView, R.id.favorTxt)).setText(String.valueOf(toInt(feed.getSupportAmount())));

        ViewHolder.get(convertView, R.id.favoriteImg).setBackgroundResource(
                "true".equals(feed.getFavoriteFlag()) ? R.drawable.favorite_yellow : R.drawable.favorite_gray);

        int comments = toInt(feed.getCommentAmount());
        ((TextView) ViewHolder.get(convertView, R.id.commentTxt)).setText(String.valueOf(comments));
        // Exactly one of the two comment icons is visible: with 0 comments commentImgNot shows,
        // and commentImg is INVISIBLE but keeps its space.
        ViewHolder.get(convertView, R.id.commentImg).setVisibility(comments > 0 ? View.VISIBLE : View.INVISIBLE);
        ViewHolder.get(convertView, R.id.commentImgNot).setVisibility(comments > 0 ? View.INVISIBLE : View.VISIBLE);

        // The listeners are replaced on every bind, so a recycled row opens this item and not the
        // one it showed before.
        final int position = index;
        // 整条进入动态详情
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedDetailActivity.class);
                intent.putExtra("id", feed.getResourceId());
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });
        ViewHolder.get(convertView, R.id.userLout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalHomePageActivity.class);
                intent.putExtra("userId", feed.getUserId());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    private void showText(View row, int layoutId, int textId, String text) {
        boolean blank = isBlank(text);
        ((TextView) ViewHolder.get(row, textId)).setText(blank ? "" : text);
        ViewHolder.get(row, layoutId).setVisibility(blank ? View.GONE : View.VISIBLE);
    }

    /** 服务端的空值可能是 null 或文字 "null" */
    private static boolean isBlank(String text) {
        return TextUtils.isEmpty(text) || "null".equals(text);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty and non-numeric text, so all
     * of these read as 0.
     */
    private static int toInt(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** createTime 为毫秒数；不是数字时原样显示 */
    private static String formatTime(String createTime) {
        // Long.valueOf(null) also throws NumberFormatException, so a null time shows as an empty
        // string.
        try {
            return TimeUtil.fomateTime(Long.valueOf(createTime));
        } catch (NumberFormatException e) {
            return createTime == null ? "" : createTime;
        }
    }
}
