/*
 * Adapts a chat conversation's message list for an Android list view. Each ReceivedMessageBodyBean
 * is sorted into one of eleven row types: it is a system message when the sender is empty,
 * otherwise sent or received by comparing the sender with the current user, and its kind comes
 * from the file bean's "from" field. The type picks the layout inflated for a new row, and getView
 * then fills in the time header, avatar, name and content: emoji text, bubble-masked images, voice
 * bars sized by duration with a background download, or cloud files with a readable size. Bubble
 * and avatar long-clicks and resend taps are broadcast as UIEvents that carry the message stored
 * in the view's tag. The message list is held by reference, and every add, remove or clear method
 * changes it in place and then calls notifyDataSetChanged.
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
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileDetailActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.DownLoadFileUtil;
import com.neusoft.snap.utils.FaceTextUtils;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.RecordPlayClickListener;
import com.neusoft.snap.vo.MessageVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.belrorix.emoji.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	
	
	//文字
	private final int TYPE_RECEIVER_TXT = 0;
	
	/**
	 * Row types come in received/sent pairs, and the pair is chosen by comparing the sender with
	 * currentUserId.
	 */
	private final int TYPE_SEND_TXT = 1;

	// 图片
	private final int TYPE_SEND_IMAGE = 2;
	
	private final int TYPE_RECEIVER_IMAGE = 3;
	
	// 位置（Location）
	private final int TYPE_SEND_LOCATION = 4;
	
	private final int TYPE_RECEIVER_LOCATION = 5;

	// 语音
	private final int TYPE_SEND_VOICE = 6;
	
	private final int TYPE_RECEIVER_VOICE = 7;
	
	// 系统消息
	private final int TYPE_SYSTEM_MSG = 8;
	
	//文件
	private final int TYPE_SEND_FILE = 9;
	
	/**
	 * This is the highest row type, so getViewTypeCount returns 11, which makes types 0 through 10
	 * valid indexes for the list view's recycle bins.
	 */
	private final int TYPE_RECEIVER_FILE = 10;

    /**
     * Root folder for downloaded voice files, which are stored as path + targetId + "/" + fileId +
     * "." + ext.
     */
    private String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/snap_im/";

	/**
	 * The constructor and setList replace this with the caller's list, so the caller and the
	 * adapter see the same changes.
	 */
	private List<ReceivedMessageBodyBean> myMessages = new ArrayList<ReceivedMessageBodyBean>();

	private Context mContext;

	private ImageLoader imageLoader;
	
	/**
	 * Options for avatar images, which fall back to the default portrait when the URI is empty or
	 * loading fails.
	 */
	private DisplayImageOptions optionsAvatar;
	
	/**
	 * Received and sent image options differ only in the bubble displayer flag: 1 uses the left
	 * mask and 2 uses the right one.
	 */
	private DisplayImageOptions optionsReceived;
	
	private DisplayImageOptions optionsSended;
	
	/**
	 * Cached once in the constructor; every sent-or-received decision in this adapter compares
	 * senders against this value.
	 */
	private String currentUserId = "";
	private String targetId = "";
	/**
	 * The value "group" means a group chat, and every other value is treated as a one-to-one chat
	 * (chat id, name visibility, contact page).
	 */
	private String targetType;
	
	// 下载链接
	private String downloadUrl = "mobile/file/voice/download";
	
	/**
	 * Reused by every voice row only to adjust the voice layout's width, so it holds no state
	 * between rows.
	 */
	private ViewGroup.LayoutParams para;
	
	private LayoutInflater mInflater;

	private WindowManager wm;
	
	/**
	 * Voice bubble width limits, taken from the screen width in the constructor; for example, a
	 * 1080 px screen gives 702 and 162.
	 */
	private int mMaxItemWidth;
	private int mMinItemWidth;
	
	/**
	 * Needs a current user in UserProfileManager, because the constructor reads its id right away.
	 */
	public ChatAdapter(Context context, List<ReceivedMessageBodyBean> list, String targetId, String targetType) {
		imageLoader = ImageLoader.getInstance();
		
		mContext = context;

		setMyMessages(list);
		this.targetId = targetId;
		this.targetType = targetType;
		
		optionsAvatar = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		optionsReceived = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.msg_image_default)
				.showImageOnFail(R.drawable.msg_image_default)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new BubbleBitmapDisplayer(1))
                .preProcessor(new MyBitmapProcessor())
				.build();
		
		optionsSended = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.msg_image_default)
				.showImageOnFail(R.drawable.msg_image_default)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new BubbleBitmapDisplayer(2))
                .preProcessor(new MyBitmapProcessor())
				.build();
		
		currentUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		
		mInflater = LayoutInflater.from(mContext);
		
		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        
        // Casting to int truncates, so 0.65 × 1080 = 702 and 0.15 × 1080 = 162.
        mMaxItemWidth = (int) (outMetrics.widthPixels * 0.65f);
        mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f);

	}

	/**
	 * Group chats are keyed by the group id, and one-to-one chats by the pair id that MessageUtil
	 * builds from both user ids; the image viewer uses this key to query the database.
	 */
	private String getChatId() {
		String chatId;
		if (targetType.equals("group")) {
			chatId = targetId;
		} else {
			chatId = MessageUtil.constructBothId(UserProfileManager.getInstance().getCurrentUserInfo().getUserId(), targetId);
		}
		return chatId;
	}

	/**
	 * Parses each stored message body and maps it through getRealImageUrlFromPath, so the URLs
	 * have the same form as the one the click handlers look up with indexOf.
	 */
	protected List<String> getImageList(List<MessageVO> messageVOs) {
		List<String> datas = new ArrayList<String>();
		for (MessageVO messageVO : messageVOs) {
			ReceivedMessageBodyBean messageBodyBean = MyJsonUtils.fromJson(messageVO.getBody(), ReceivedMessageBodyBean.class);
			ReceivedMessageFileBean fmfb = messageBodyBean.getMessage().getFmfb();
			String imageRealUrl = getRealImageUrlFromPath(fmfb);
			datas.add(imageRealUrl);
		}
		return datas;
	}

	/**
	 * File messages with zero seconds are never added. A message already in the list, by equals,
	 * is only logged. New messages are appended without sorting, and nothing happens when the list
	 * is null.
	 */
	public void add(ReceivedMessageBodyBean message){		
		ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
		if ("file".equals(fmfb.getFrom()) && fmfb.getSecond() == 0) {
		} else {				
			List<ReceivedMessageBodyBean> list = getMyMessages();
			if (list != null) {
				if (!list.contains(message)) {
					list.add(message);
					notifyDataSetChanged();
				} else {
					Log.e("snap_im_msg:", "添加重复的消息：" + message);
				}
			}
		}	
	}

	/**
	 * Unlike add, this skips the duplicate check and then sorts the whole list by the beans'
	 * natural order, so older and newer batches can be merged in any order.
	 */
	public void addAll(List<ReceivedMessageBodyBean> messages){
		for (ReceivedMessageBodyBean item : messages) {
			ReceivedMessageFileBean fmfb = item.getMessage().getFmfb();
			if ("file".equals(fmfb.getFrom()) && fmfb.getSecond() == 0) {
			} else {
				getMyMessages().add(item);
			}
		}
		Collections.sort(getMyMessages());
		notifyDataSetChanged();		
	}
	
	
	/**
	 * Clears the shared list in place, so the caller's reference is emptied too.
	 */
	public void clearData(){
		getMyMessages().clear();
		notifyDataSetChanged();
	}
	
	public void setList(List<ReceivedMessageBodyBean> list){
		setMyMessages(list);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the first element that equals the message, whereas removeMessage matches by id.
	 */
	public void remove(ReceivedMessageBodyBean message){
		getMyMessages().remove(message);
		notifyDataSetChanged();
	}
	
	/**
	 * Breaking right after the remove stops the for-each loop before its iterator could see the
	 * list change; only the first match by id is removed.
	 */
	public void removeMessage(ReceivedMessageBodyBean message) {
		for (ReceivedMessageBodyBean msgBean : myMessages) {
			if (msgBean.getId().equals(message.getId())) {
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

	/**
	 * Positions double as ids, so ids shift whenever messages are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The order of checks matters: the empty sender is tested first, so system rows never reach
	 * the kind checks. A "file" with zero seconds matches no branch, and any unknown kind returns
	 * -1.
	 */
	@Override
	public int getItemViewType(int position) {		
		ReceivedMessageBodyBean msg = getMyMessages().get(position);
		if("".equals(msg.getSender())){//系统消息
			return TYPE_SYSTEM_MSG;
		} else if ("".equals(msg.getMessage().getFmfb().getFrom())) {
			return msg.getSender().equals(currentUserId) ? TYPE_SEND_TXT : TYPE_RECEIVER_TXT;
		} 
		else if ("image".equals(msg.getMessage().getFmfb().getFrom())) {
			return msg.getSender().equals(currentUserId) ? TYPE_SEND_IMAGE : TYPE_RECEIVER_IMAGE;
		} 
		else if ("file".equals(msg.getMessage().getFmfb().getFrom()) && msg.getMessage().getFmfb().getSecond() != 0) {
			return msg.getSender().equals(currentUserId) ? TYPE_SEND_VOICE : TYPE_RECEIVER_VOICE;
		} 
		else if ("location".equals(msg.getMessage().getFmfb().getFrom())) {
			return msg.getSender().equals(currentUserId) ? TYPE_SEND_LOCATION : TYPE_RECEIVER_LOCATION;
		} 
		else if ("CloudFile".equals(msg.getMessage().getFmfb().getFrom())) {
			return msg.getSender().equals(currentUserId) ? TYPE_SEND_FILE : TYPE_RECEIVER_FILE;
		}
		else {
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list view does not recycle such
			// rows.
			return -1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 11;
	}

	/**
	 * Mirrors getItemViewType's classification to choose a layout. Location messages reuse the
	 * text layouts. The result is null for a null message or an unrecognized kind, and inflating
	 * with a null parent leaves the layout params to the list view.
	 */
	private View createViewByType(ReceivedMessageBodyBean message, int position) {	

		View view = null;
		if (message!=null) {
			if (NMafStringUtils.isEmpty(message.getSender())) {				
				view = mInflater.inflate(R.layout.item_system_message, null);
			}else if ("".equals(message.getMessage().getFmfb().getFrom())) {
				view = getItemViewType(position) == TYPE_RECEIVER_TXT ?
						mInflater.inflate(R.layout.item_chat_received_message, null) :
						mInflater.inflate(R.layout.item_chat_sent_message, null);
			} else if ("image".equals(message.getMessage().getFmfb().getFrom())) {
				view = getItemViewType(position) == TYPE_RECEIVER_IMAGE ?
						mInflater.inflate(R.layout.item_chat_received_image, null) :
						mInflater.inflate(R.layout.item_chat_sent_image, null);
			} else if ("file".equals(message.getMessage().getFmfb().getFrom()) && message.getMessage().getFmfb().getSecond() != 0) {
				view = getItemViewType(position) == TYPE_RECEIVER_VOICE ?
						mInflater.inflate(R.layout.item_chat_received_voice, null) :
						mInflater.inflate(R.layout.item_chat_sent_voice, null);
			} else if ("location".equals(message.getMessage().getFmfb().getFrom())) {
				view = getItemViewType(position) == TYPE_RECEIVER_LOCATION ?
						mInflater.inflate(R.layout.item_chat_received_message, null) :
						mInflater.inflate(R.layout.item_chat_sent_message, null);
			} else if ("CloudFile".equals(message.getMessage().getFmfb().getFrom())) {
				view = getItemViewType(position) == TYPE_RECEIVER_FILE ?
						mInflater.inflate(R.layout.item_chat_received_file, null) :
						mInflater.inflate(R.layout.item_chat_sent_file, null);
			}
		}
		
		return view;
	}
	
	private String getRealImageUrlFromPath(ReceivedMessageFileBean fmfb) {
		String path =  fmfb.getRealPath();
		String imageUrl;
		if(path.startsWith("/")){
			File file = new File(path);
			if (!file.exists()){
				fmfb.setRealPath("");
				imageUrl = fmfb.getRealPath();
			}else {
				imageUrl = ImageDownloader.Scheme.FILE.wrap(path);
			}
		}
		else {
			imageUrl = path;
		}

		return imageUrl;
	}

	/**
	 * Same scheme as getRealImageUrlFromPath but for the thumbnail path. When the local thumbnail
	 * is missing, it sets realPath to "" and returns the thumbnail path as it was.
	 */
	private String getImageUrlFromPath(ReceivedMessageFileBean fmfb) {
		String path =  fmfb.getThumbnailPath();
		String imageUrl;
		if(path.startsWith("/")){
			File file = new File(path);
			if (!file.exists()){
				fmfb.setRealPath("");
				imageUrl = fmfb.getThumbnailPath();
			}else {
				imageUrl = ImageDownloader.Scheme.FILE.wrap(path);
			}
 		}
		else {
			imageUrl = path;
		}

		return imageUrl;
	}
	
	/**
	 * A recycled convertView is reused without re-inflating, which relies on the list view only
	 * handing back views of the same item type. Views that a layout lacks come back null from
	 * ViewHolder.get, and the bubble, avatar and resend steps check for that.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReceivedMessageBodyBean message = getMyMessages().get(position);
		
		if(convertView == null){
			convertView = createViewByType(message,position);
		}
		
		if(getItemViewType(position) == TYPE_SYSTEM_MSG){
			//系统消息
			TextView tvSysMsg = ViewHolder.get(convertView, R.id.tv_sys_msg);			
			// System rows show only "text(time)" and skip every step below.
			tvSysMsg.setText(message.getMessage().getMsg()+"(" + message.getStrTime() + ")");
			
		}
		else {			
			TextView tvTime = ViewHolder.get(convertView, R.id.tv_time);
			if (position > 0) {
				//比较两条消息时间间隔是不是超过5分钟
	
				ReceivedMessageBodyBean preMessage = getMyMessages().get(position - 1);
				// Integer division counts whole minutes, so a gap of 5 min 59 s gives 5 and hides
				// the header, while 6 min gives 6 and shows it. The first row always shows the
				// time.
				if((message.getTime()-preMessage.getTime())/(60*1000)>5){
					tvTime.setVisibility(View.VISIBLE);
					tvTime.setText(message.getStrTime());
				}else{
					tvTime.setVisibility(View.GONE);
				}
			} else {
				tvTime.setVisibility(View.VISIBLE);
				tvTime.setText(message.getStrTime());
			}		
			
			CircleImageView civAvatar = ViewHolder.get(convertView, R.id.iv_avatar);		
			EmojiconTextView tvMessage = ViewHolder.get(convertView, R.id.tv_message);
			TextView userName = ViewHolder.get(convertView,R.id.iv_name);
			userName.setText(message.getSenderName().toString());
			// Names are shown only on other people's rows in group chats; one-to-one chats never
			// show a name.
			if (targetType.equals("group")) {
				if ((getItemViewType(position) != TYPE_SEND_TXT) && (getItemViewType(position) != TYPE_SEND_IMAGE)
						&& (getItemViewType(position) != TYPE_SEND_VOICE) && (getItemViewType(position) != TYPE_SEND_FILE)){
					userName.setVisibility(View.VISIBLE);
					} else {
					userName.setVisibility(View.GONE);
					}
				} else {
					userName.setVisibility(View.GONE);
				}
			// Opens the sender's contact page as a non-friend. Outside group chats, sending a
			// message from that page is turned off.
			civAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ContactUtils.ContactDetailInfo info = new ContactUtils.ContactDetailInfo();				
					info.setIsFriend(false);
					info.setUserId(message.getSender());
					if(!targetType.equals("group")) {
						info.setCanSendMsg(false);
					}
					
					ContactUtils.goToContactDetailInfoPage(mContext, info);
				}
        	});
			
			ImageView ivPicture = ViewHolder.get(convertView, R.id.iv_picture);
			ImageView ivVoice =  ViewHolder.get(convertView, R.id.iv_voice);
			TextView tvVoiceLength =  ViewHolder.get(convertView, R.id.tv_voice_length);
			LinearLayout llVoice = ViewHolder.get(convertView, R.id.layout_voice);			
			ImageView ivUnRead = (ImageView) ViewHolder.get(convertView, R.id.iv_unread_flag);		
			RelativeLayout rlFile = (RelativeLayout) ViewHolder.get(convertView, R.id.layout_file);		
			TextView tvFileName = (TextView) ViewHolder.get(convertView, R.id.iv_file_name);	
			TextView tvFileSize = (TextView) ViewHolder.get(convertView, R.id.iv_file_size);
			
			// Every sent row uses entry 1 of the current user's avatar list, or the default head
			// when that entry is null or empty.
			String avatarUrl = UserProfileManager.getInstance().getCurrentUserInfo().getAvatars().get(1);
			int type = getItemViewType(position);
			if ((type == TYPE_SEND_TXT) || (type == TYPE_SEND_IMAGE) || (type == TYPE_SEND_VOICE) || (type == TYPE_SEND_FILE)){
				if (avatarUrl != null && !"".equals(avatarUrl)) {
					imageLoader.displayImage(avatarUrl , civAvatar, optionsAvatar);			
				} else {
    				civAvatar.setImageResource(R.drawable.default_head);
    			}
			} else {
				// Received rows build a small avatar URL from the sender id, so they don't depend
				// on profile data held here.
				String url= UrlConstant.getUserAvatarUrlSmall(message.getSender());
				imageLoader.displayImage(url, civAvatar, optionsAvatar);
			}
			
			final ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
			
			// Plain text is turned into spans so that emoji codes display as images.
			if("".equals(fmfb.getFrom())){		
				SpannableString spannableString = FaceTextUtils.toSpannableString(mContext, message.getMessage().getMsg());
				tvMessage.setText(spannableString);			
			}
			else if("image".equals(fmfb.getFrom())){
				// Bubbles show the thumbnail, while the full viewer uses the real path; the sender
				// decides which bubble mask the options apply.
				String imageUrl = getImageUrlFromPath(fmfb);
								
				if (message.getSender().equals(currentUserId)) {
					imageLoader.displayImage(imageUrl, ivPicture, optionsSended, new ImageLoadingListener() {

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
							
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
						
					});
					
				} else {
					imageLoader.displayImage(imageUrl, ivPicture, optionsReceived, new ImageLoadingListener() {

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
							
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
						
					});
				}
				
				// Loads every image message of this chat from the database, then opens the pager
				// at this image's index. When the real URL isn't in the list, indexOf returns -1
				// and that value is passed unchanged.
				ivPicture.setOnClickListener(new OnClickListener() {

                    @Override
					public void onClick(View v) {
						// 点击查看大图
						SnapDBManager dbMgr = SnapDBManager.getInstance(SnapApplication.getApplication());		
						List<MessageVO> messageVOs = dbMgr.obtainMessagesByMediaType(getChatId(), targetType, "image");
						List<String> imageList = getImageList(messageVOs);
						
						String orgImageUrl = getRealImageUrlFromPath(fmfb);
						int position =  imageList.indexOf(orgImageUrl);
						String[] urls = new String[imageList.size()];
						urls = imageList.toArray(urls);									
							
						Intent intent = new Intent(mContext, ImagePagerActivity.class);		
						intent.putExtra("image_urls", urls);
						intent.putExtra("position", position);

						mContext.startActivity(intent);
					}
				});		
			}
			else if("file".equals(fmfb.getFrom())) {              
				// Voice rows are "file" messages with a nonzero duration.
				if (fmfb.getSecond() != 0) {
					try {
						tvVoiceLength.setVisibility(View.VISIBLE);
						if (message.getSender().equals(currentUserId)) {// 消息发出方
							// Only sent messages with messageType 1 or -1 show their length and
							// get a resized bar; other types hide the length.
							if (message.getMessageType() ==1 || message.getMessageType()==-1) {
								tvVoiceLength.setVisibility(View.VISIBLE);
								// 语音文件时长
								int length = Utils.roundToInteger(fmfb.getSecond());
								//按时长设定语音item的宽度，不超过最大宽度
								para = llVoice.getLayoutParams();
								// Width is the minimum plus a 1/60 share of the maximum per
								// second. With 702/162 that is 162 + 11.7 × 10 = 279 for 10 s; 47
								// s gives 711, which is capped to 702.
								para.width = (int)(mMinItemWidth + (mMaxItemWidth / 60f)*length);
								if(para.width>mMaxItemWidth){
									para.width = mMaxItemWidth;
								}
								
								tvVoiceLength.setText(Utils.getVoiceLengthStr(length));
							}else {
								tvVoiceLength.setVisibility(View.INVISIBLE);
							}
						} else {// 消息接收方
							ivUnRead.setVisibility(View.INVISIBLE);
							tvVoiceLength.setVisibility(View.VISIBLE);
							// 语音文件时长
							int length = Utils.roundToInteger(fmfb.getSecond());
							para = llVoice.getLayoutParams();
							para.width = (int)(mMinItemWidth + (mMaxItemWidth / 60f)*length);
							if(para.width>mMaxItemWidth){
								para.width = mMaxItemWidth;
							}
							
							tvVoiceLength.setText(Utils.getVoiceLengthStr(length));
							// 判断语音文件是否已下载
							boolean isExists = checkTargetPathExist(targetId, fmfb);
							// 未下载						
							if (!isExists && isInsideDir(path + targetId + File.separator,
									message.getMessage().getFmfb().getId() + "." + message.getMessage().getFmfb().getExt())) {
								String dirPath = path + targetId + File.separator;
								String fileId = message.getMessage().getFmfb().getId();
								String fileName = fileId + "." + message.getMessage().getFmfb().getExt();
								// 文件服务器路径
								String url = UrlConstant.getFileUrl() + downloadUrl
							    + "?fileId=" + fileId;

								// The parameters arrive in execute's order (url, dirPath,
								// fileName), and downFile runs off the UI thread.
								new AsyncTask<String, Void, Integer>() {

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
									}

									@Override
									protected Integer doInBackground(String... params) {
										// 下载
										int flag = DownLoadFileUtil.downFile(params[0], params[1], params[2]);
										return flag;
									}

									@Override
									protected void onPostExecute(Integer result) {
										super.onPostExecute(result);
										if (result == 0) {
										}
									}

								}.execute(url, dirPath, fileName);

							} 
						}
						// Here "this" is the adapter itself, so the listener gets the adapter,
						// this row's message and the whole list.
						llVoice.setOnClickListener(new RecordPlayClickListener(mContext, this, getMyMessages().get(position), ivVoice, targetId,
								getMyMessages()));
						
						// Playback state is static on RecordPlayClickListener, so a recycled row
						// that shows the message now playing starts the animation again instead of
						// showing a static icon.
						if (RecordPlayClickListener.currentPlayListener != null && RecordPlayClickListener.isPlaying
								&& RecordPlayClickListener.currentMsg.equals(getMyMessages().get(position))) {
							if (message.getSender().equals(currentUserId))
								ivVoice.setImageResource(R.anim.anim_chat_voice_right);
							else
								ivVoice.setImageResource(R.anim.anim_chat_voice_left);
							AnimationDrawable voiceAnimation = (AnimationDrawable) ivVoice.getDrawable();
							voiceAnimation.start();
						} else if (message.getSender().equals(currentUserId))
							ivVoice.setImageResource(R.drawable.voice_left3);
						else
							ivVoice.setImageResource(R.drawable.voice_right3);

					} catch (Exception e) {
						// Any exception while binding a voice row is shown as a toast rather than
						// crashing the list.
						Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
					}

				}
			}
			else if("CloudFile".equals(fmfb.getFrom())) {
				
				// Sizes above 1048576 bytes show as MB, sizes from 1024 show as KB, and anything
				// smaller shows as B. For example, 1536 gives "1.50KB", 2097152 gives "2.00MB",
				// and exactly 1048576 gives "1024.00KB".
				tvFileName.setText(fmfb.getName());
				// 文件大小 单位自动显示
				long fileSize = fmfb.getSize();				
				if(fileSize>1048576) {
					float size = (float)fileSize/1048576f;
					tvFileSize.setText(new DecimalFormat("#.00").format(size) + "MB");
				}
				else if (fileSize >= 1024){
					float size = (float)fileSize/1024;
					tvFileSize.setText(new DecimalFormat("#.00").format(size) + "KB");
				}
				else {				
					tvFileSize.setText(fileSize+"B");				
				}
				
				//图片类型文件
				if("png".equals(fmfb.getExt()) || "jpg".equals(fmfb.getExt()) || "jpeg".equals(fmfb.getExt()) || "gif".equals(fmfb.getExt()) || "bmp".equals(fmfb.getExt())){
					// Uses the same viewer as image messages, searching the chat's image list for
					// this file bean's real URL.
					rlFile.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 点击查看大图
							SnapDBManager dbMgr = SnapDBManager.getInstance(SnapApplication.getApplication());		
							List<MessageVO> messageVOs = dbMgr.obtainMessagesByMediaType(getChatId(), targetType, "image");
							List<String> imageList = getImageList(messageVOs);
							
							String orgImageUrl = getRealImageUrlFromPath(fmfb);
							int position =  imageList.indexOf(orgImageUrl);
							String[] urls = new String[imageList.size()];
							urls = imageList.toArray(urls);									
								
							Intent intent = new Intent(mContext, ImagePagerActivity.class);		
							intent.putExtra("image_urls", urls);
							intent.putExtra("position", position);

							mContext.startActivity(intent);
						}
					});
				}
				else {
					rlFile.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// targetId is sent as both the target user and the group id, so the
							// detail screen can pick whichever fits chatType.
							Intent intent = new Intent(mContext, GroupFileDetailActivity.class);
							intent.putExtra("chatType", targetType);
							intent.putExtra("currentUserId", currentUserId);
							intent.putExtra("targetUserId", targetId);
							// 组id（群聊时）
							intent.putExtra("groupId", targetId);
							intent.putExtra("fileId", fmfb.getId());
							intent.putExtra("fileuId", fmfb.getuId());
							intent.putExtra("fileName", fmfb.getName());					
							intent.putExtra("totalSize", fmfb.getSize().toString());
																
							mContext.startActivity(intent);
						}
					});
				}
				
				
			}
			
			// The first non-null view among text, voice, picture and file becomes the
			// long-clickable bubble, and which ones exist depends on the inflated layout.
			View bubbleView = null;
			if(tvMessage!=null) bubbleView = tvMessage;
			else if(llVoice!=null) bubbleView = llVoice;
			else if(ivPicture!=null) bubbleView = ivPicture;
			else if(rlFile!=null) bubbleView = rlFile;
					
			if(bubbleView!=null){
				// The shared long-click listener reads the message back from this tag, so one
				// listener instance serves every row.
				bubbleView.setTag(R.id.tag_msg, message);
				bubbleView.setOnLongClickListener(mBubbleLongClickListener);
			}
			
			if(civAvatar!=null){
				civAvatar.setTag(R.id.tag_msg, message);
				civAvatar.setOnLongClickListener(mAvatatorLongClickListener);
			}
			
			// On sent messages, local status 1 shows the resend icon, 2 shows the progress bar,
			// and any other value hides both.
			if(MessageUtil.isSendMsg(message)){				
				ImageView ivFailSend = ViewHolder.get(convertView, R.id.iv_fail_resend);			
    			ProgressBar progressLoad = ViewHolder.get(convertView, R.id.progress_load);
    			if(message.getLocalMsgStatus() == 1){
    				if(ivFailSend != null){
    					ivFailSend.setVisibility(View.VISIBLE);
    				}
    				if(progressLoad != null){
    					progressLoad.setVisibility(View.GONE);
    				}
    			}
    			else if(message.getLocalMsgStatus() == 2){
    				if(ivFailSend != null){
    					ivFailSend.setVisibility(View.GONE);
    				}
    				if(progressLoad != null){
    					progressLoad.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if(ivFailSend != null){
    					ivFailSend.setVisibility(View.GONE);
    				}
    				if(progressLoad != null){
    					progressLoad.setVisibility(View.GONE);
    				}
    			}
    			
    			if(ivFailSend!=null){
    				ivFailSend.setTag(R.id.tag_msg,message);
    				ivFailSend.setOnClickListener(mFailSendListener);
    			}
			}			
		}

		return convertView;
	}
	
	/**
	 * Rows are never selectable as list items; clicks are handled by the listeners on the child
	 * views.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position){
		return false;
	}
	
	/**
	 * Both paths are made canonical before the prefix test, so a name such as "../x.amr" resolves
	 * outside dir and returns false. A canonical-path failure also returns false.
	 */
	private boolean isInsideDir(String dirPath, String fileName) {
		try {
			File dir = new File(dirPath).getCanonicalFile();
			File target = new File(dir, fileName).getCanonicalFile();
			return target.getPath().startsWith(dir.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Looks for path + first argument + "/" + id.ext, and returns false when the folder itself
	 * does not exist.
	 */
	private boolean checkTargetPathExist(String currentUserId, ReceivedMessageFileBean fmfb) {
		boolean exists = false;
		String dir = path + currentUserId + "/";
		File fileDir = new File(dir);
		if (fileDir.exists()) {
			File myFile = new File(dir + fmfb.getId() + "." + fmfb.getExt());// 文件存在与否     
			if (myFile.exists()) {
				exists = true;
			} else {
				exists = false;
			}
		}
		return exists;
	}	

	/**
	 * Flag 1 draws with the left bubble mask and flag 2 with the right one; the constructor calls
	 * here pass only those two values.
	 */
	private final class BubbleBitmapDisplayer implements BitmapDisplayer{
		int flag = -1;
		
		public BubbleBitmapDisplayer(int flag){
			this.flag = flag;
		}
		
		@Override
		public void display(Bitmap bitmap, ImageAware imageView,
				LoadedFrom loadedFrom) {
			Bitmap original = bitmap;
			 Bitmap mask = null;
			 if(flag == 1){
				 mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chat_left_qp);
			 }
			 else if(flag ==2){
				 mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chat_right_qp);
			 }
			 
			 // The nine-patch mask is stretched to the image size, then the photo is drawn with
			 // SRC_IN, so only pixels where the mask is opaque stay. ARGB_8888 keeps the
			 // transparent area outside the bubble.
			 Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			 
			 Canvas mCanvas = new Canvas(result);  
		     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		     PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		     paint.setXfermode(mode);
		     /* 绘制nine-patch格式图片 */ 
			 NinePatch ninePatch = new NinePatch(mask, mask.getNinePatchChunk(), null); 
			    
			 Rect rect = new Rect(0, 0, original.getWidth(), original.getHeight());
			 ninePatch.draw(mCanvas, rect, null);  
			 mCanvas.drawBitmap(original, 0, 0, paint);
			 
		     imageView.setImageBitmap(result);  		     
		     paint.setXfermode(null);
		}
	}
	
	/**
	 * Scales each image, keeping its aspect ratio, so its diagonal equals half the screen width.
	 * Because it casts mContext to Activity, the adapter must be built with an Activity context.
	 */
	private final class MyBitmapProcessor implements BitmapProcessor  {  
  
    @Override  
    public Bitmap process(Bitmap bitmap) {  
        int imageWidth = bitmap.getWidth();  
        int imageHeight = bitmap.getHeight();  
        //按宽高比缩放图片，使其对角线长度为屏幕宽度的1/2
  
        WindowManager wm = ( (Activity) mContext).getWindowManager();  
        //获得屏幕对象  
        Display display = wm.getDefaultDisplay();  
        //获得屏幕宽度  
        int screenWidth = display.getWidth();  
        //获得带压缩的宽与高的比  
        double partion = imageWidth * 1.0 / imageHeight;  
        //C^2= A^2+B^2,令 B/A=partion => C^2 = （1+partion^2）A^2 => A=C/Math.sqrt(1+partion^2); B=C*partion/Math.sqrt(1+partion^2)  
        double sqrtLength = Math.sqrt(partion * partion + 1);  
        // screenWidth / 2 uses integer division. For a 1080 px screen and a 400×300 image, the
        // ratio is 1.333, the square root term is 1.667, and the new size is 540 × 0.8 = 432 by
        // 540 × 0.6 = 324.
        double newImgW = screenWidth / 2 * (partion / sqrtLength);  
        double newImgH = screenWidth / 2 * (1 / sqrtLength);  
  
        float scaleW = (float) (newImgW / imageWidth);  
        float scaleH = (float) (newImgH / imageHeight);  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleW, scaleH);  
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0,0,imageWidth, imageHeight,matrix,true);
        return resizeBmp;  
    }  
  
	}  

    /**
     * Resend taps are passed on as a UIChatMessageFailIconClick event with the tagged message
     * under "message".
     */
    OnClickListener mFailSendListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
    		ReceivedMessageBodyBean message = (ReceivedMessageBodyBean)v.getTag(R.id.tag_msg);
			if(message !=null ){
				UIEvent event = new UIEvent();
				event.setType(UIEventType.UIChatMessageFailIconClick);
				event.putData("message", message);
				UIEventManager.getInstance().broadcast(event);
			}
        }
    };

	
	/**
	 * Returning true consumes the long press so that no click follows; the bubble's message is
	 * broadcast as UIChatMessageBubbleLongClick.
	 */
	View.OnLongClickListener mBubbleLongClickListener = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
			ReceivedMessageBodyBean message = (ReceivedMessageBodyBean)v.getTag(R.id.tag_msg);
			if(message !=null ){
				UIEvent event = new UIEvent();
				event.setType(UIEventType.UIChatMessageBubbleLongClick);
				event.putData("message", message);
				UIEventManager.getInstance().broadcast(event);
			}
			return true;
		}
		
	};

	/**
	 * Same pattern as the bubble listener, but it broadcasts UIChatAvatarLongClick for the
	 * avatar's tagged message.
	 */
	View.OnLongClickListener mAvatatorLongClickListener = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
			ReceivedMessageBodyBean message = (ReceivedMessageBodyBean)v.getTag(R.id.tag_msg);
			if(message !=null ){
				UIEvent event = new UIEvent();
				event.setType(UIEventType.UIChatAvatarLongClick);
				event.putData("message", message);
				UIEventManager.getInstance().broadcast(event);
			}
			return true;
		}

	};
	
	/**
	 * dip to px
	 */
	public int dip2px(Context context, double dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel, so 10 dp at density 2.75 gives
		// 27.5 + 0.5, which becomes 28.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5);
	}
    /**
     * Returns the live list; changes made by callers need a notifyDataSetChanged call to reach the
     * view.
     */
    public List<ReceivedMessageBodyBean> getMyMessages() {
        return myMessages;
    }

    private void setMyMessages(List<ReceivedMessageBodyBean> myMessages) {
        this.myMessages = myMessages;
    }
}
