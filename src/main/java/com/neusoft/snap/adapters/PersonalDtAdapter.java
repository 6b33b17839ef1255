/*
 * Binds a list of PersonalDtVO feed entries to list rows. It fills each row from one entry and
 * wires taps on the row, its text, the author area and the favor and favorite buttons. getView
 * inflates or reuses a row, caches its child views in a ViewHolder, and works out the favor icon,
 * the favor count and the favorite icon from the entry's server flags together with per-position
 * toggle arrays. The favor and favorite listeners only flip those arrays and call
 * notifyDataSetChanged, so the next getView pass redraws the row. Taps on the row, the author or
 * the text open other activities.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.feed.FeedDetailActivity;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.utils.textclick.StringItem;
import com.neusoft.snap.utils.textclick.TextClick;
import com.neusoft.snap.utils.textclick.TextClickInterface;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.PersonalDtVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDtAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<PersonalDtVO> list;
    private Context context;
    /**
     * Holder of the row currently being bound; getView overwrites it on every call, so it only
     * describes that call's row.
     */
    ViewHolder holder = null;
    /**
     * Indexed by list position, not by feed id, so a toggle stays with the position rather than
     * with the entry.
     */
    private boolean[] isFavors;// 标识是否相对服务器状态切换了点赞
    private boolean[] isFavorites;// 标识是否相对服务器状态切换了收藏
    /**
     * Written by the HTTP callbacks in supportRequst: the response's "code" field on success, "-1"
     * on failure.
     */
    String favorResponseCode = "";// 点赞返回的code
    /**
     * Formatted time of the entry bound most recently; each getView call overwrites it.
     */
    private String createTime;
    private DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by the text and author click handlers, which each replace it with a new Intent before
     * starting an activity.
     */
    Intent intent;
    private Animation favorAnimation;

    /**
     * Keeps the given list by reference, so later changes to it appear after notifyDataSetChanged.
     * The toggle arrays have a fixed length of 10000, one slot per position.
     */
    public PersonalDtAdapter(Context context, ArrayList<PersonalDtVO> list) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.list = list;
        isFavors = new boolean[10000];// 标识是否切换了点赞, 一开始全部为false
        isFavorites = new boolean[10000];// 标识是否切换了收藏, 一开始全部为false
        // Avatars show default_portrait for an empty URL, on failure and while loading. They are
        // cached on disk, subsampled by an integer factor, decoded as ARGB_8888 and faded in over
        // 300 ms.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.default_portrait).resetViewBeforeLoading().cacheOnDisc().showStubImage(R.drawable.default_portrait)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        this.favorAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_favor);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Ids are plain positions, so the same entry gets a different id if the list changes.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_feed_list, null);
            holder = new ViewHolder();
            holder.userPortrait = (CircleImageView) convertView.findViewById(R.id.portraitFeed);
            holder.userNameTxt = (TextView) convertView.findViewById(R.id.itemNameFeed);
            holder.favorRelative = (RelativeLayout) convertView.findViewById(R.id.favorLout);
            holder.favorImg = (ImageView) convertView.findViewById(R.id.favorImg);
            holder.favorTxt = (TextView) convertView.findViewById(R.id.favorTxt);
            holder.feedTxt = (TextView) convertView.findViewById(R.id.feedTxt);
            holder.feedImg = (ImageView) convertView.findViewById(R.id.feedImg);
            holder.commentRelative = (RelativeLayout) convertView.findViewById(R.id.commentLout);
            holder.commentTxt = (TextView) convertView.findViewById(R.id.commentTxt);
            holder.commentImg = (ImageView) convertView.findViewById(R.id.commentImg);
            holder.commentImgNot = (ImageView) convertView.findViewById(R.id.commentImgNot);
            holder.favoriteImg = (Button) convertView.findViewById(R.id.favoriteImg);
            holder.scopeTxt = (TextView) convertView.findViewById(R.id.itemFromTxt);
            holder.locationLout = (LinearLayout) convertView.findViewById(R.id.locationLout);
            holder.locationTxt = (TextView) convertView.findViewById(R.id.locTxt);
            holder.attchmentLout = (RelativeLayout) convertView.findViewById(R.id.attchmentLout);
            holder.attachmentTxt = (TextView) convertView.findViewById(R.id.attachmentTxt);
            holder.commentLout = (RelativeLayout) convertView.findViewById(R.id.commentLout);
            holder.favoriteLout = (RelativeLayout) convertView.findViewById(R.id.favoriteLout);
            holder.favorLout = (RelativeLayout) convertView.findViewById(R.id.favorLout);
            holder.createTimeTxt = (TextView) convertView.findViewById(R.id.itemTimeTxt);
            holder.userLout = (RelativeLayout) convertView.findViewById(R.id.userLout);
            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // supportAmount is parsed with Integer.valueOf further down, so a non-numeric value throws
        // NumberFormatException there.
        String supportAmount = list.get(position).getSupportAmount();
        final String feedId = list.get(position).getFeedId();
        imageLoader.displayImage(list.get(position).getUserAvatarUrl(), holder.userPortrait, options);
        holder.commentTxt.setText((list.get(position).getCommentAmount()));
        holder.favorTxt.setText((supportAmount));
        holder.userNameTxt.setText((list.get(position).getUserName()));
        holder.feedTxt.setText((list.get(position).getContent()));
        // Both callbacks ignore the clicked StringItem and use this row's entry. A topic opens the
        // detail page for the entry's resourceId, and a name opens the home page of the entry's
        // userId.
        TextClick.showOnTextView(holder.feedTxt, list.get(position).getContent(), new TextClickInterface() {

            @Override
            public void topicClick(StringItem si) {
                intent = new Intent();
                intent.putExtra("id", list.get(position).getResourceId());
                intent.setClass(context, FeedDetailActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void nameClick(StringItem si) {
                intent = new Intent();
                intent.putExtra("userId", list.get(position).getUserId());
                intent.setClass(context, PersonalHomePageActivity.class);
                context.startActivity(intent);
            }
        });
        // getCreateTime is parsed as a long, formatted by TimeUtil, then turned into relative text
        // by friendly_time.
        createTime = TimeUtil.fomateTime(Long.valueOf(list.get(position).getCreateTime()));
        holder.createTimeTxt.setText((NMafStringUtils.friendly_time(createTime)));
        // 跳转到详情
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", list.get(position).getResourceId());
                intent.setClass(context, FeedDetailActivity.class);
                context.startActivity(intent);
            }
        });
        // commentAmount is parsed as an int. Exactly one of the two comment icons is visible:
        // commentImg for one or more comments, commentImgNot for zero.
        if (Integer.valueOf(list.get(position).getCommentAmount()) > 0) {
            holder.commentImg.setVisibility(View.VISIBLE);
            holder.commentImgNot.setVisibility(View.INVISIBLE);
        } else {
            holder.commentImg.setVisibility(View.INVISIBLE);
            holder.commentImgNot.setVisibility(View.VISIBLE);
        }
        // The server flag is read here without touching the local flag, which records only the
        // user's toggles on top of the server state. The drawable set in this block
        // is always replaced by the block further down.
        if ("true".equals(list.get(position).getSupportFlag())) {
            holder.favorImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.favor_blue));
        } else {
            holder.favorImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.favor_gray));
        }
        if ("true".equals(list.get(position).getFavoriteFlag())) {
            holder.favoriteImg.setBackgroundResource(R.drawable.favorite_yellow);
        } else {
            holder.favoriteImg.setBackgroundResource(R.drawable.favorite_gray);
        }
        // The scope is hidden only when its name is the literal string "null".
        if ("null".equals(list.get(position).getScopeName())) {
            holder.scopeTxt.setVisibility(View.GONE);
        } else {
            holder.scopeTxt.setVisibility(View.VISIBLE);
            holder.scopeTxt.setText(list.get(position).getScopeName());
        }
        // The location is hidden for a real null or for the literal string "null".
        if ("null".equals(list.get(position).getPositionDes()) || list.get(position).getPositionDes() == null) {
            holder.locationLout.setVisibility(View.GONE);
        } else {
            holder.locationLout.setVisibility(View.VISIBLE);
            holder.locationTxt.setText(list.get(position).getPositionDes());
        }
        // The attachment is hidden for null, for the literal "null", or for an empty string.
        if ("null".equals(list.get(position).getAttachment()) || list.get(position).getAttachment() == null
                || TextUtils.isEmpty(list.get(position).getAttachment())) {
            holder.attchmentLout.setVisibility(View.GONE);
        } else {
            holder.attchmentLout.setVisibility(View.VISIBLE);
            holder.attachmentTxt.setText(list.get(position).getAttachment());
        }

        // New listeners are attached on every bind, so the buttons of a recycled row act on the
        // current position.
        holder.favorLout.setOnClickListener(new FavorClickListener(position, feedId));
        holder.favoriteLout.setOnClickListener(new FavoriteClickListener(position, feedId));
        holder.userLout.setOnClickListener(new UserClickListener(position));

        // 点赞
        boolean serverFavor = "true".equals(list.get(position).getSupportFlag());
        // The icon is blue when the server flag and the local toggle differ. Example with
        // supportAmount "5" and a server flag that is not "true": untoggled gives gray and 5, one
        // tap gives blue and 6, a second tap gives gray and 5 again. With a server flag of "true":
        // untoggled gives blue and 5, and a tap gives gray and 4.
        if (isFavors[position] != serverFavor) {
            holder.favorImg.setBackgroundResource(R.drawable.favor_blue);
            holder.favorTxt.setText(serverFavor ? supportAmount : ("" + (Integer.valueOf(supportAmount) + 1)));
        } else {
            holder.favorImg.setBackgroundResource(R.drawable.favor_gray);
            holder.favorTxt.setText(serverFavor ? ("" + (Integer.valueOf(supportAmount) - 1)) : supportAmount);
        }
        // 收藏
        if (isFavorites[position] != "true".equals(list.get(position).getFavoriteFlag())) {
            holder.favoriteImg.setBackgroundResource(R.drawable.favorite_yellow);
        } else {
            holder.favoriteImg.setBackgroundResource(R.drawable.favorite_gray);
        }
        return convertView;
    }

    /**
     * Posts feedId to uri. The callbacks store the response code, or "-1" on failure, in
     * favorResponseCode, and the method returns that field's value as it stands at return.
     */
    private String supportRequst(String uri, String feedId) {
        RequestParams params = new RequestParams();
        params.put("feedId", feedId);
        SnapHttpClient.post(context, uri, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    favorResponseCode = response.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                favorResponseCode = "-1";
            }
        });
        return favorResponseCode;
    }

    /**
     * Opens the home page of the author of the entry at position, then asks the list to redraw.
     */
    private class UserClickListener implements OnClickListener {

        private int position;
        private String feedId;

        public UserClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            intent = new Intent();
            intent.putExtra("userId", list.get(position).getUserId());
            intent.setClass(context, PersonalHomePageActivity.class);
            context.startActivity(intent);
            PersonalDtAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Flips the local favorite toggle for this position. No request is sent here; the redraw
     * triggered by notifyDataSetChanged swaps the icon.
     */
    private class FavoriteClickListener implements OnClickListener {

        private int position;
        private String feedId;

        public FavoriteClickListener(int position, String feedId) {
            this.position = position;

        }

        @Override
        public void onClick(View v) {
            isFavorites[position] = !isFavorites[position];
            notifyDataSetChanged();
        }
    }

    /**
     * Flips the local favor toggle; getView then recomputes the icon and the count. Two taps
     * return the row to the server state.
     */
    private class FavorClickListener implements OnClickListener {

        private int position;
        private String feedId;

        public FavorClickListener(int position, String feedId) {
            this.position = position;
            this.feedId = feedId;
        }

        @Override
        public void onClick(View v) {
            isFavors[position] = !isFavors[position];
            notifyDataSetChanged();
        }
    }

    /**
     * Child views of one inflated row, looked up once and kept in the row's tag. commentRelative
     * and commentLout hold the same commentLout view, and favorRelative and favorLout both hold
     * favorLout.
     */
    static class ViewHolder {
        CircleImageView userPortrait;
        TextView userNameTxt;
        TextView feedTxt;
        ImageView feedImg;
        TextView commentTxt;
        ImageView commentImg;
        ImageView commentImgNot;
        TextView scopeTxt;
        Button favoriteImg;
        TextView locationTxt;
        TextView attachmentTxt;
        TextView favorTxt;
        ImageView favorImg;
        TextView createTimeTxt;
        RelativeLayout commentLout;
        RelativeLayout favorRelative;
        RelativeLayout favoriteLout;
        RelativeLayout commentRelative;
        RelativeLayout favorLout;
        RelativeLayout userLout;
        LinearLayout locationLout;
        RelativeLayout attchmentLout;

    }
}
