/*
 * Renders task notifications as list rows and opens the linked task when a row is tapped. getView
 * binds one row at a time: it stores the row's holder, avatar URL and notification type in fields,
 * and initImg, setTextByNotiType, setText and setOtherText then read those fields. So each of them
 * must run only after getView has set them for the same position. A tap checks the task on the
 * server first: it shows a dialog if the task is gone and otherwise starts the detail screen.
 */
package com.neusoft.snap.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.TaskDetailInfoActivity;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.NotificationVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskNotificationAdapter extends BaseAdapter {

    /**
     * Built once from the constructor's context and used to inflate each new row.
     */
    private LayoutInflater inflater;
    private List<NotificationVO> list;
    private Context context;
    private String notificationType;
    /**
     * Relative endpoint passed to SnapHttpClient.get to look up a task by its id.
     */
    private String URL = "task/obtain";
    /**
     * Holder of the row currently being bound; getView overwrites it for every position, and the
     * helper methods draw into it.
     */
    ViewHolder mHolder;
    ImageLoader imageLoader;
    String imgUrl;
    DisplayImageOptions options;
    String taskId;
    /**
     * Caches a row's avatar and text views on the row view through setTag, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        private CircleImageView img;
        private TextView text;
    }

    public TaskNotificationAdapter(Context context, List<NotificationVO> t) {
        this.context = context;
        this.list = t;
        inflater = LayoutInflater.from(context);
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
        // The position itself serves as the id, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        mHolder = null;
        // A null convertView means there is no row to recycle, so a new one is inflated and tagged
        // with a fresh holder; otherwise the holder stored earlier is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_list_item, null);
            mHolder = new ViewHolder();
            mHolder.img = (CircleImageView) convertView.findViewById(R.id.noti_item_img);
            mHolder.text = (TextView) convertView.findViewById(R.id.noti_item_content);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // These values go into fields instead of parameters because initImg and setTextByNotiType
        // read them from there.
        imgUrl = list.get(position).getCreaterAvatarUrl();
        notificationType = list.get(position).getNotificationType();
        initImg();
        Long notifyTime = list.get(position).getNotifyTime();
        String time = isToday(notifyTime);

        setTextByNotiType(position,time);
        // A new listener is set on every bind, so a recycled row always opens the task for its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                taskIsDelete(position);
            }
        });
        return convertView;
    }


    /**
     * The checks are separate ifs, not else-ifs; because the type strings differ, at most one
     * matches. Only the sender-based types use setText; the three reminder types use setOtherText,
     * which has no sender.
     */
    public void setTextByNotiType(int position, String time) {
        if ("task_finished".equals(notificationType)) {
            setText(position, time, "完成了任务", "");
        }
        if ("task_planfinishtime_edited".equals(notificationType)) {
            setText(position, time, "修改了任务", " 的资料");
        }
        if ("task_accepted_to_participant".equals(notificationType) || "task_created".equals(notificationType)) {
            setText(position, time, "给你分配了新的任务", "");
        }
        if ("task_accepted_to_creator".equals(notificationType)) {
            setText(position, time, "接受了你分配的任务", "");
        }
        if ("task_rejected".equals(notificationType)) {
            setText(position, time, "拒绝了你分配的任务",", 你可以重新分配或者删除此任务");
        }
        if ("task_principal_edited_to_original".equals(notificationType)) {
            setText(position, time, "修改了任务", " 的负责人，你不再负责此任务");
        }
        if ("task_principal_edited_to_new".equals(notificationType)) {
            setText(position, time, "给你分配了新的任务", "");
        }
        if ("task_remind_to_participant".equals(notificationType)) {
            setOtherText(position, time, "您参与的任务  ");
        }
        if ("task_remind_to_principal".equals(notificationType)) {
            setOtherText(position, time, "您负责的任务  ");
        }
        if ("task_remind_to_creator".equals(notificationType)) {
            setOtherText(position, time, "您创建的任务  ");
        }
    }


    /**
     * 点击后根据任务ID调取相关接口 判断任务是否删除 是 做相关提示 否 跳转到详细页面
     * @param position
     */
    public void taskIsDelete(final int position) {
        if (!CheckNetUtil.isNetworkAvailable()) {
            showAlertDialog("提示", context.getResources().getString(R.string.no_net), "确定");
        } else {
            RequestParams params = new RequestParams();
            // A final local copy is needed so the response callback can pass this id to the detail
            // screen.
            final String taskId = list.get(position).getParameters().getTaskId();
            params.put("taskId", taskId);
            // Only onSuccess is overridden, so a failed request shows nothing to the user.
            SnapHttpClient.get(URL, params, new JsonHttpResponseHandler() {
                @Override public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        String code = response.getString("code");
                        // A code of "-1" is taken to mean the task was deleted. Any other code,
                        // including a missing or non-numeric one, opens TaskDetailInfoActivity
                        // with the task id.
                        if ("-1".equals(code)) {
                            showAlertDialog("提示", "任务已删除", "确定");
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(context, TaskDetailInfoActivity.class);
                            intent.putExtra("taskId",taskId);
                            context.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        // A response with no "code" field lands here and is only logged.
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Loads imgUrl into the current holder's avatar. The same transparent drawable is shown while
     * loading, for an empty URL and on failure, so a row never shows a stale or broken image.
     */
    public void initImg() {
        imageLoader = ImageLoader.getInstance();
        // The options are rebuilt on each call. Images are cached in memory and on disk,
        // downsampled by powers of two, and decoded as RGB_565 to save memory.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent)
            .showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.tranparent).cacheInMemory()
            .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        imageLoader.displayImage(imgUrl, mHolder.img, options, new SimpleImageLoadingListener() {
        });
    }

    /**
     * Colours two character ranges of the view's current text: gray over [gray_start, gray_end)
     * and blue over [blue_start, blue_end), with a normal-style span on the blue range. Every
     * index must fall within the text length, or setSpan throws.
     */
    public void changeTextColor(TextView view, int gray_start, int gray_end, int blue_start, int blue_end) {
        SpannableStringBuilder style = new SpannableStringBuilder(view.getText().toString());
        ForegroundColorSpan gray = new ForegroundColorSpan(context.getResources().getColor(R.color.noti_txt_gray));
        ForegroundColorSpan blue = new ForegroundColorSpan(context.getResources().getColor(R.color.noti_txt_blue));
        style.setSpan(gray, gray_start, gray_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(blue, blue_start, blue_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        style.setSpan(new StyleSpan(Typeface.NORMAL), blue_start, blue_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(style);
    }

    /**
     * Returns only "HH:mm" when the notification falls on today's date, and "MM月dd日 HH:mm"
     * otherwise. Dates are compared as yyyy-MM-dd strings in the default time zone.
     */
    public String isToday(Long notifyTime) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateformat1 = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateformat2 = new SimpleDateFormat("MM月dd日 HH:mm");
        Date data = new Date();
        String time = null;
        if (dateformat.format(new Date(notifyTime)) == dateformat.format(data)
            || dateformat.format(new Date(notifyTime)).equals(dateformat.format(data))) {
            time = dateformat1.format(new Date(notifyTime));
        } else {
            time = dateformat2.format(new Date(notifyTime));
        }
        return time;
    }

    /**
     * Builds "sender  time:  action taskName suffix", colours the time part gray and the task name
     * blue. Example: sender "AB", time "09:30", action "完成了任务", task "T1", no suffix. The text is
     * 20 characters long, gray covers 2..12 ("  09:30:  "), and blue covers 18..20 ("T1").
     */
    public void setText(int position,String time,String editedTxt,String afterTxt){
        String senderName = list.get(position).getParameters().getSenderName();
        String taskName = list.get(position).getParameters().getTaskName();
        String realText = senderName + "  " + time + ":  " + editedTxt + " " +taskName + afterTxt;

        String beforeText = senderName + "  " + time + ":  ";
        int gray_start = senderName.length();
        int gray_end = beforeText.length();
        // The blue range is counted back from the end, so it stays correct however long the action
        // text is.
        int blue_start = realText.length()-taskName.length()-afterTxt.length();
        int blue_end = realText.length()-afterTxt.length();
        mHolder.text.setText(realText);
        changeTextColor(mHolder.text, gray_start,gray_end,blue_start,blue_end);
    }

    /**
     * Builds "prefix taskName 在  time:  到期，请处理", with the task name in blue and the time in gray.
     * Example: prefix "您参与的任务  " (8 chars), task "T1", time "09:30". The text is 28 chars long,
     * blue covers 8..10, and gray covers 14..22 ("09:30:  ").
     */
    public void setOtherText(int position,String time,String editedTxt){
        String taskName = list.get(position).getParameters().getTaskName();
        String realText = editedTxt + taskName + " 在  " + time + ":  到期，请处理";

        String beforeText = editedTxt + taskName + " 在  ";
        String afterText = "到期，请处理";
        String blueStartTxt = editedTxt + taskName;

        int gray_start = beforeText.length();
        int gray_end =   realText.length()-afterText.length();

        int blue_start = editedTxt.length();
        int blue_end =  blueStartTxt.length();

        mHolder.text.setText(realText);
        changeTextColor(mHolder.text, gray_start,gray_end,blue_start,blue_end);
    }

    /**
     * Shows a one-button dialog built from confirm_dialog with no window title; the button only
     * dismisses it.
     */
    public void showAlertDialog(String dialogTitle, String dialogContent, String txt) {
        final Dialog dialog = new Dialog(context, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        TextView dialogTextView = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTextView.setText(dialogTitle);
        TextView info = (TextView) dialog.findViewById(R.id.dialog_content);
        info.setText(dialogContent);
        Button button = (Button) dialog.findViewById(R.id.okBtn);
        button.setText(txt);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
