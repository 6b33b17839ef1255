/*
 * Backs a chat list for a secure conversation, turning a list of message beans into rows for
 * system notices, text, images and voice clips, each either sent or received. getItemViewType
 * sorts each message by its sender and by its file bean's from field, and createViewByType
 * inflates the matching layout only when no recycled row is available. getView then fills the row
 * through ViewHolder lookups. Images load through the shared ImageLoader, where MyBitmapProcessor
 * resizes each bitmap and BubbleBitmapDisplayer clips it into a left or right bubble. Received
 * voice files are downloaded into a per-conversation folder when missing, and the static state of
 * RecordPlayClickListener decides whether a voice row shows the playing animation.
 */
package com.neusoft.snap.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.utils.DownLoadFileUtil;
import com.neusoft.snap.utils.FaceTextUtils;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.RecordPlayClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.belrorix.emoji.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * @描述: [安全聊天消息显示细腻]
 */

public class SecurityChatAdapter extends BaseAdapter{

	/**
	 * Row kinds returned by getItemViewType; they run from 0 to 8, which keeps them below the
	 * count of 9 that getViewTypeCount reports, as the list view requires for recycling.
	 */
	private final int TYPE_RECEIVER_TXT = 0;
	private final int TYPE_SEND_TXT = 1;
	private final int TYPE_SEND_IMAGE = 2;
	private final int TYPE_RECEIVER_IMAGE = 3;
	private final int TYPE_SEND_LOCATION = 4;
	private final int TYPE_RECEIVER_LOCATION = 5;
	private final int TYPE_SEND_VOICE = 6;
	private final int TYPE_RECEIVER_VOICE = 7;
	private final int TYPE_SYSTEM_MSG = 8;
	/**
	 * 类型
	 */
	private static final int MESSAGE_TYPE_COUNT = 9;
	
	/**
	 * Held by reference, so adds and removes here change the caller's list; callers that change
	 * the list directly must call notifyDataSetChanged themselves.
	 */
	private List<ReceivedMessageBodyBean> myMessages;
	private Context mContext;
	private LayoutInflater mInflater;
	private WindowManager wm;
	/**
	 * Voice bubble width bounds in pixels, set once in the constructor from the screen width.
	 */
	private int mMaxItemWidth;
	private int mMinItemWidth;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Compared with each message's sender to choose between the sent and received layouts.
	 */
	private String currentUserId = "";
	/**
	 * Names the download folder under path and is passed to RecordPlayClickListener.
	 */
	private String targetId = "";// 会话id
	
	private DisplayImageOptions options1;
    /**
     * options2 draws received images into a left bubble and options3 draws sent images into a
     * right bubble; both run MyBitmapProcessor before caching, so cached bitmaps are already
     * scaled.
     */
    private DisplayImageOptions options2;
    private DisplayImageOptions options3;
    
    /**
	 * 保存路径
	 */
	private String path = Environment.getExternalStorageDirectory().getAbsoluteFile()+"/snap_im/";
	/**
	 * 默认5000毫秒
	 */
	private static final long DEFAULT_TTL = 5000;
	/**
	 * 下载文件的url
	 */
	private String downloadUrl = "mobile/file/voice/download";
	
	public SecurityChatAdapter(Context context, List<ReceivedMessageBodyBean> messages, String targetId){
		super();
		this.mContext = context;
		setMyMessages(messages);
		this.targetId = targetId;
		 options1 = new DisplayImageOptions.Builder()
		 .showStubImage(R.drawable.tranparent)
	     .showImageForEmptyUri(R.drawable.default_portrait)
		 .showImageOnFail(R.drawable.default_portrait)
		 .cacheInMemory()
		 .cacheOnDisc()
		 .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)//设置图片以如何的编码方式显示
		 .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
		 .build();
		 
		 options2 = new DisplayImageOptions.Builder()
	     .showImageForEmptyUri(R.drawable.ic_launcher)
		 .showImageOnFail(R.drawable.ic_launcher)
		 .cacheInMemory()
		 .cacheOnDisc()
		 .imageScaleType(ImageScaleType.IN_SAMPLE_INT)//设置图片以如何的编码方式显示
		 .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
		 .displayer(new BubbleBitmapDisplayer(1))// 以左侧气泡形状显示
		 .preProcessor(new MyBitmapProcessor())//设置图片加入缓存前，对bitmap进行设置
		 .build();
		 
		 options3 = new DisplayImageOptions.Builder()
	   	 .showImageForEmptyUri(R.drawable.ic_launcher)
		 .showImageOnFail(R.drawable.ic_launcher)
		 .cacheInMemory()
		 .cacheOnDisc()
		 .imageScaleType(ImageScaleType.IN_SAMPLE_INT)//设置图片以如何的编码方式显示
		 .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
		 .displayer(new BubbleBitmapDisplayer(2))// 以右侧气泡形状显示
		 .preProcessor(new MyBitmapProcessor())//设置图片加入缓存前，对bitmap进行设置
		 .build();
		 
		// The current user is read once here, so every later sent or received decision uses this
		// value.
		currentUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		mInflater = LayoutInflater.from(context);
		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// For example, a 1080-pixel-wide screen gives a maximum of 702 and a minimum of 162.
		mMaxItemWidth = (int) (outMetrics.widthPixels * 0.65f);
		mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f);
	}
	
	/**
	 * Drops file messages whose second count is zero, which getItemViewType has no row type for.
	 * It then appends without sorting, so the list keeps insertion order.
	 */
	public void add(ReceivedMessageBodyBean message) {
		ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
		if("file".equals(fmfb.getFrom())&&fmfb.getSecond()==0){
			return;
		}
		getMyMessages().add(message);
		notifyDataSetChanged();
	}
	
	/**
	 * Applies the same zero-second filter, then sorts the whole list by the bean's natural
	 * ordering and refreshes once for the batch.
	 */
	public void addAll(List<ReceivedMessageBodyBean> messages) {
		for(ReceivedMessageBodyBean item:messages){
			ReceivedMessageFileBean fmfb = item.getMessage().getFmfb();
			if("file".equals(fmfb.getFrom())&&fmfb.getSecond()==0){
				continue;
			}
			getMyMessages().add(item);
		}
		Collections.sort(getMyMessages());
		notifyDataSetChanged();
	}
	
	/**
	 * Removal relies on the bean's equals; the removeMessage overloads match by id instead.
	 */
	public void remove(ReceivedMessageBodyBean message) {
		getMyMessages().remove(message);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first message with a matching id. Breaking right after the removal stops
	 * the for-each loop before it iterates a list that has been changed, which would throw
	 * ConcurrentModificationException.
	 */
	public void removeMessage(ReceivedMessageBodyBean message){
		for(ReceivedMessageBodyBean msgBean : myMessages){
			if(msgBean.getId().equals(message.getId())){
				myMessages.remove(msgBean);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Works like the overload above but takes the raw id string.
	 */
	public void removeMessage(String msgId){
		for(ReceivedMessageBodyBean msgBean : myMessages){
			if(msgBean.getId().equals(msgId)){
				myMessages.remove(msgBean);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return getMyMessages().size();
	}
	
	@Override
	public Object getItem(int position) {
		return getMyMessages().get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever messages are inserted or removed.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReceivedMessageBodyBean message = getMyMessages().get(position);
		
		if (convertView == null)
		{
			convertView = createViewByType(message, position);
		}
		if(getItemViewType(position) == TYPE_SYSTEM_MSG){
			TextView tvSysMsg = ViewHolder.get(convertView, R.id.tv_sys_msg);
			tvSysMsg.setText(message.getMessage().getMsg()+"("+message.getStrTime()+")");
		}else{
			TextView tvTime = ViewHolder.get(convertView, R.id.tv_time);
			// A timestamp shows on the first row and on any row more than five minutes after the
			// previous one. For example, a gap of 359000 ms gives 5 by integer division and stays
			// hidden, while 360000 ms gives 6 and shows.
			if(position>0){
				ReceivedMessageBodyBean preMessage = getMyMessages().get(position-1);
				long time = message.getTime()-preMessage.getTime();
				if(time/(1000*60)>5){
					tvTime.setVisibility(View.VISIBLE);
					tvTime.setText(message.getStrTime());
				}else{
					tvTime.setVisibility(View.GONE);
				}
			}else{
				tvTime.setVisibility(View.VISIBLE);
				tvTime.setText(message.getStrTime());
			}
			
			CircleImageView civAvatar = ViewHolder.get(convertView, R.id.iv_avatar);
			EmojiconTextView tvMessage = ViewHolder.get(convertView, R.id.tv_message);
			
			TextView userName = ViewHolder.get(convertView, R.id.iv_name);
			// Only some layouts contain the name view, hence the null check; the name is filled in
			// but kept hidden.
			if (userName != null) {
				userName.setText(message.getSenderName().toString());
				userName.setVisibility(View.GONE);
			}
			ImageView ivPicture = ViewHolder.get(convertView, R.id.iv_picture);
			ProgressBar progressLoad = ViewHolder.get(convertView, R.id.progress_load);
			
			ImageView ivVoice = ViewHolder.get(convertView, R.id.iv_voice);
			TextView tvVoiceLength = ViewHolder.get(convertView, R.id.tv_voice_length);
			LinearLayout llVoice = ViewHolder.get(convertView, R.id.layout_voice);
			
			ImageView ivUnRead = ViewHolder.get(convertView, R.id.iv_unread_flag);
			
			String s = UserProfileManager.getInstance().getCurrentUserInfo().getAvatars().get(1);
			int type = getItemViewType(position);
			if(type==TYPE_SEND_TXT||type==TYPE_SEND_IMAGE||type==TYPE_SEND_VOICE){
				civAvatar.setImageResource(R.drawable.security_avatar_mine);
			}else{
				civAvatar.setImageResource(R.drawable.security_avatar_target);
			}
			
			//进度圆圈
			
			if(type==TYPE_SEND_IMAGE||type==TYPE_SEND_VOICE){
				if (message.getMessageType() == 1||message.getMessageType() == -1) {
					progressLoad.setVisibility(View.GONE);
				} else {
					progressLoad.setVisibility(View.VISIBLE);
				}
			}
			
			ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
			// Text messages have an empty from field, and their text passes through FaceTextUtils
			// to become a spannable before display.
			if("".equals(fmfb.getFrom())){
				SpannableString spannableString = FaceTextUtils
                        .toSpannableString(mContext, message.getMessage().getMsg());
                tvMessage.setText(spannableString);
			}else if("image".equals(fmfb.getFrom())){
				// The choice of options sets the bubble side: options3 for the current user's
				// images and options2 for everyone else's. All listener callbacks are empty.
				if (message.getSender().equals(currentUserId)) {
					imageLoader.displayImage(fmfb.getThumbnailPath(), ivPicture, options3, 
							new ImageLoadingListener(){

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}
								
								
					});
				} else { // 接收的消息
					imageLoader.displayImage(fmfb.getThumbnailPath(), ivPicture, options2, 
							new ImageLoadingListener(){

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
								
						});
				}
				
				ivPicture.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
			            List<String> imageList = new ArrayList<String>();
			            String orgImageUrl = message.getMessage().getFmfb().getThumbnailPath();
			            String imageUrl;
			            // Unless the thumbnail path starts with file, everything from its last
			            // underscore onward is cut off to get the viewer URL, so a path ending in
			            // a_b becomes a. The viewer receives a one-item array and opens it at
			            // index 0.
			            if(!orgImageUrl.startsWith("file")){
			            	imageUrl = orgImageUrl.substring(0,orgImageUrl.lastIndexOf("_"));
			            }else{
			            	imageUrl = orgImageUrl;
			            }
			            imageList.add(imageUrl.toString());
			            int position = 0;
			            
			            String[] urls = imageList.toArray(new String[imageList.size()]);
						Intent intent = new Intent(mContext, ImagePagerActivity.class);
						intent.putExtra("image_urls", urls);
						intent.putExtra("position", position);
						mContext.startActivity(intent);
					}
					
				});
			}else if("file".equals(fmfb.getFrom())&&fmfb.getSecond()!=0){
				if("amr".equals(fmfb.getExt())){
					try {
						tvVoiceLength.setVisibility(View.VISIBLE);
						if (message.getSender().equals(currentUserId)) {
							if (message.getMessageType() == 1||message.getMessageType() == -1) {
								tvVoiceLength.setVisibility(View.VISIBLE);
								// The width grows from the minimum by one sixtieth of the maximum
								// per second and is capped at the maximum. On a 1080-pixel screen,
								// 10 seconds gives 162 + 11.7 × 10 = 279 pixels, and 47 seconds or
								// more is capped at 702.
								int length = Utils.roundToInteger(fmfb.getSecond());
								para = llVoice
										.getLayoutParams();
								para.width = (int) (mMinItemWidth + mMaxItemWidth / 60f * length);
								if (para.width > mMaxItemWidth) {
									para.width = mMaxItemWidth;
								}
								tvVoiceLength.setText(Utils.getVoiceLengthStr(length));
							}else{
								// INVISIBLE rather than GONE, so a hidden length still keeps its
								// space in the row.
								tvVoiceLength.setVisibility(View.INVISIBLE);
							}
						} else {
							ivUnRead.setVisibility(View.INVISIBLE);
							tvVoiceLength.setVisibility(View.VISIBLE);
							int length = Utils.roundToInteger(fmfb.getSecond());
							para = llVoice
									.getLayoutParams();
							para.width = (int) (mMinItemWidth + mMaxItemWidth / 60f * length);
							if (para.width > mMaxItemWidth) {
								para.width = mMaxItemWidth;
							}
							tvVoiceLength.setText(Utils.getVoiceLengthStr(length));
							//判断本地文件是否存在，下载文件
							boolean isExists = checkTargetPathExist(targetId, fmfb);
							if(!isExists){
								//执行文件下载
								final String dirPath =  path+targetId+File.separator;
								final String fileId = message.getMessage().getFmfb().getId();
								StringBuilder fileName = new StringBuilder(fileId);
								fileName.append(".");
								fileName.append(message.getMessage().getFmfb().getExt());
								final String url = new StringBuilder(UrlConstant.getFileUrl()).append(downloadUrl).append("?fileId=")
										.append(fileId).toString();
								// The download starts only if the built file name resolves inside
								// the conversation folder, so an id or extension containing a
								// segment like ../ is refused.
								if(isInsideDir(dirPath, fileName.toString())){
								// The url, folder and file name arrive as params 0, 1 and 2 for
								// DownLoadFileUtil.downFile; onPostExecute does not update the
								// row.
								new AsyncTask<String, Void, Integer>(){
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
									}
									@Override
									protected Integer doInBackground(String... params) {
										int flag = DownLoadFileUtil.downFile(params[0], params[1],params[2]);
										return flag;
									}
									@Override
									protected void onPostExecute(Integer result) {
										super.onPostExecute(result);
										if(0 == result){
										}
									}
									
								}.execute(url, dirPath, fileName.toString());
								}
							}
						}
						// The icon and the whole bubble each get their own listener for the same
						// message, so tapping either one goes to RecordPlayClickListener.
						ivVoice.setOnClickListener(new RecordPlayClickListener(mContext, this, getMyMessages().get(position), ivVoice,targetId,true));
						llVoice.setOnClickListener(new RecordPlayClickListener(mContext,this,getMyMessages().get(position), ivVoice,targetId,true));
						
						// Rows are recycled, so the animation state is recomputed on every bind
						// from RecordPlayClickListener's static fields. Only the row whose message
						// equals currentMsg while isPlaying is set animates; every other row gets
						// a still icon.
						if (RecordPlayClickListener.currentPlayListener != null
								&& RecordPlayClickListener.isPlaying
								&& RecordPlayClickListener.currentMsg.equals(getMyMessages().get(position)) ) {
							if(message.getSender().equals(currentUserId)){
								ivVoice.setImageResource(R.anim.anim_chat_voice_right);
							}else{
								ivVoice.setImageResource(R.anim.anim_chat_voice_left);
							}
							AnimationDrawable voiceAnimation = (AnimationDrawable) ivVoice.getDrawable();
							voiceAnimation.start();
						} else {
							if(message.getSender().equals(currentUserId)){
								ivVoice.setImageResource(R.drawable.voice_left3);
							}else{
								ivVoice.setImageResource(R.drawable.voice_right3);
							}
						}
					} catch (Exception e) {
						Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		

		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		ReceivedMessageBodyBean message = getMyMessages().get(position);

		if ("".equals(message.getSender())){
			return TYPE_SYSTEM_MSG;
		}else if("".equals(message.getMessage().getFmfb().getFrom())){
			return message.getSender().equals(currentUserId) ? TYPE_SEND_TXT
					: TYPE_RECEIVER_TXT;
		}else if("image".equals(message.getMessage().getFmfb().getFrom())){
			return message.getSender().equals(currentUserId) ? TYPE_SEND_IMAGE
					: TYPE_RECEIVER_IMAGE;
		}else if("file".equals(message.getMessage().getFmfb().getFrom())){
			if(message.getMessage().getFmfb().getSecond()!=0){
				return message.getSender().equals(currentUserId) ? TYPE_SEND_VOICE
						: TYPE_RECEIVER_VOICE;
			}
		}else if("location".equals(message.getMessage().getFmfb().getFrom())){
			return message.getSender().equals(currentUserId) ? TYPE_SEND_LOCATION
					: TYPE_RECEIVER_LOCATION;
		}
		
		// Reached for zero-second file messages and for unrecognised from values; -1 matches the
		// list view's ignore type, so such rows are not recycled.
		return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return MESSAGE_TYPE_COUNT;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	
	/**
	 * Both paths are made canonical, which resolves .. segments and symbolic links, and the target
	 * must then start with the folder path plus a separator. For example, folder /a/b with x.amr
	 * gives /a/b/x.amr and passes, while ../x.amr gives /a/x.amr and fails. Any IOException counts
	 * as outside.
	 */
	private boolean isInsideDir(String dirPath, String fileName){
		try {
			File dir = new File(dirPath).getCanonicalFile();
			File target = new File(dir, fileName).getCanonicalFile();
			return target.getPath().startsWith(dir.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns true only when both the folder and a file named id.ext exist under path. The first
	 * parameter receives whatever id the caller passes, which in getView is the conversation id.
	 */
	private boolean checkTargetPathExist(String currentUserId,ReceivedMessageFileBean fmfb){
		boolean result = true;
		String dir = path+currentUserId+"/";
		File fileDir = new File(dir);
		if(fileDir.exists()){
			File myFile = new File(dir+fmfb.getId()+"."+fmfb.getExt());
			if(!myFile.exists()){
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
	

	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public int dip2px(Context context, double dpValue) {  
	    // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 3 dp at density
	    // 1.5 gives 4.5 + 0.5 = 5.
	    float scale = context.getResources().getDisplayMetrics().density;  
	    return (int) (dpValue * scale + 0.5);  
	} 
	
	/**
	 * Inflates with a null parent, so the list view's layout parameters are applied only when the
	 * row is attached. Location messages reuse the text layouts. The result is null for a null
	 * message and for zero-second file messages.
	 */
	private View createViewByType(ReceivedMessageBodyBean message,int position) {
		View view = null;
		if (message == null)
		{
			return null;
		}
		
		if("".equals(message.getSender())){
			view = mInflater.inflate(R.layout.item_system_message, null);
		}else if("".equals(message.getMessage().getFmfb().getFrom())){
			view = (getItemViewType(position) == TYPE_RECEIVER_TXT ? mInflater
					.inflate(R.layout.item_chat_received_message, null) : mInflater
					.inflate(R.layout.item_chat_sent_message, null));
		}else if("image".equals(message.getMessage().getFmfb().getFrom())){
			view = (getItemViewType(position) == TYPE_RECEIVER_IMAGE ? mInflater
					.inflate(R.layout.item_chat_received_image, null) : mInflater
					.inflate(R.layout.item_chat_sent_image, null));
		}else if("file".equals(message.getMessage().getFmfb().getFrom())){
			if(message.getMessage().getFmfb().getSecond()!=0){
				view = (getItemViewType(position) == TYPE_RECEIVER_VOICE ? mInflater
						.inflate(R.layout.item_chat_received_voice, null) : mInflater
						.inflate(R.layout.item_chat_sent_voice, null));
			}
		}else if("location".equals(message.getMessage().getFmfb().getFrom())){
			view = (getItemViewType(position) == TYPE_RECEIVER_LOCATION ? mInflater
					.inflate(R.layout.item_chat_received_message, null) : mInflater
					.inflate(R.layout.item_chat_sent_message, null));
		}
		return view;
	}
	
	public List<ReceivedMessageBodyBean> getMyMessages() {
		return myMessages;
	}
	
	public void setMyMessages(List<ReceivedMessageBodyBean> myMessages) {
		this.myMessages = myMessages;
	}
	
	/**
	 * Scratch reference to the current voice row's layout params, reassigned on each voice bind;
	 * setting its width changes that row's bubble directly.
	 */
	private ViewGroup.LayoutParams para;
	
	/**
	 * Scales each bitmap so that its diagonal equals half the screen width while its aspect ratio
	 * is kept.
	 */
	private final class MyBitmapProcessor implements BitmapProcessor {

		public MyBitmapProcessor(){}
		
		@Override
		public Bitmap process(Bitmap bitmap) {
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();

			// The context is cast to Activity here, so image rows need the adapter to be built
			// with an Activity.
			WindowManager windowManager = ((Activity)mContext).getWindowManager();
			DisplayMetrics outMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(outMetrics);
			int screenWidth = outMetrics.widthPixels;

			// 按宽高比缩放，使图片对角线长度为屏幕宽度的一半
			double partion = imageWidth*1.0/imageHeight;
			// With r as width over height, the new width is half the screen times r/√(r²+1) and
			// the new height is half the screen times 1/√(r²+1). For a 400 by 300 image on a
			// 1080-pixel screen, r = 4/3 and the root is 5/3, giving 540 × 0.8 = 432 by 540 × 0.6
			// = 324, a diagonal of 540. screenWidth/2 uses integer division.
			double sqrtLength = Math.sqrt(partion*partion + 1.0);
			double newImgW = screenWidth/2 * (partion/sqrtLength);
			double newImgH = screenWidth/2 * (1.0/sqrtLength);
			
			float scaleW = (float) (newImgW / imageWidth);
			float scaleH = (float) (newImgH / imageHeight);
			Matrix matrix = new Matrix();
			matrix.postScale(scaleW, scaleH);
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, imageWidth,
					imageHeight, matrix, true);
			return resizeBmp;
		}

	}
	
	/**
	 * A flag of 1 picks the left bubble mask and a flag of 2 picks the right one; the adapter
	 * builds only these two.
	 */
	private final class BubbleBitmapDisplayer implements BitmapDisplayer{

		int flag = -1;
		
		public BubbleBitmapDisplayer(int flag){
			this.flag = flag;
		}
		
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			Bitmap des = bitmap;
			Bitmap mask = null;
			if(flag==1){//left
				mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chat_left_qp);
			}else if(flag==2){//right
				mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chat_right_qp);
			}
			
			// The bubble is drawn first into a transparent ARGB_8888 bitmap of the photo's size.
			// The photo is then drawn over it with SRC_IN, so it keeps only the pixels where the
			// bubble is opaque and takes on the bubble's outline.
			Bitmap result = Bitmap.createBitmap(des.getWidth(), des.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// The chunk read from the decoded resource carries the nine-patch stretch regions, so
			// the bubble stretches to any photo size without distorting its corners.
			NinePatch np = new NinePatch(mask, mask.getNinePatchChunk(), null); //原始的气泡图片
			Rect rect = new Rect(0, 0, des.getWidth(), des.getHeight());
			np.draw(mCanvas, rect, null); //在画布上画一个气泡背景
			mCanvas.drawBitmap(des, 0, 0, paint); //画原来的图片
			imageAware.setImageBitmap(result);
			paint.setXfermode(null);
		}
		
	}
}
