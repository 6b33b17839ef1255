/*
 * Lets the user pick colleagues and invite them into a group. On the first run the contacts come
 * from the server and are then written to SQLite on a worker thread; after that they are read from
 * SQLite and handed to the main thread through mHandler. Contacts appear in a list with a header
 * per sort letter, and the side bar and search box both work on the sections that initSections
 * rebuilds. Each pick is recorded in mMap by user ID and in avatarUrls, and avatarUrls drives the
 * horizontal strip and the save count. Saving posts the group ID and the picked IDs, returns them
 * to the caller with result code 2, and writes them to the group member table.
 */
package com.neusoft.snap.activities.contact;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.db.dao.GroupMembersDao;
import com.neusoft.snap.reponse.ContactsResponse;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.PinyinComparator;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.GroupMemberVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupMemActivity extends NmafFragmentActivity implements
		View.OnClickListener {// 组成员也实现View.OnClickListener接口，通过获得
								// v.getId()进行验证
	private Button backBtn;
	private TextView headText;
	private Button addBtn;
	private LinearLayout backLayout;

	private boolean first;
	/**
	 * Set on the worker thread that saves server contacts and read on the main thread in onStop,
	 * so it is volatile.
	 */
	private volatile boolean contactsSaved;
	private SharedPreferences sp;
	private PinnedHeaderListView mPinnedHeaderListView;
	private StretchedListView mStretchedListView;
	private RelativeLayout rlBottom;
	private Button btSave;
	private HorizontalScrollView mScrollView;
	private TextView tvNofriends;
	private RelativeLayout progressBar;

	/**
	 * Hold the code and msg of the latest response, shared by the contact fetch and the invite
	 * request.
	 */
	private String code = "";
	private String msg = "";
	private JSONObject jsonObject;
	private String contactUrl = "colleague/all/obtain";// 查询同事列表的url
	private String inviteMemUrl = "group/member/invite";// 邀请成员url

	private List<ContactsInfoVO> mContacts = new ArrayList<ContactsInfoVO>(); // 通讯录成员
	private List<GroupMemberVO> mGroupMembers = null; // 群组成员
	private ContactsResponse mContactsResponse; // 通讯录返回接口
	private ContactAdapter mContactAdapter; // 通讯录数据适配器
	private AddMemberAdapter mAddMemberAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private SideBar sideBar;
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	/**
	 * Index in this array is the section number used by ContactAdapter and isGroupMem.
	 * initSections rebuilds it as the sorted letters with "#" always last.
	 */
	private String[] sections = new String[] {};// 存放存在的汉语拼音首字母
	private PinyinComparator pinyinComparator;
	private ContactsDao mContactsDao;
	private SearchEditText mSearchEditText;
	/**
	 * Mirrors the rows currently shown, so the side bar can recompute sections that match the
	 * active search.
	 */
	private List<ContactsInfoVO> filterList = new ArrayList<ContactsInfoVO>();
	private String groupId;
	private GroupMembersDao mGroupMemberDao;

	/**
	 * Picked contacts in pick order. AddMemberAdapter is given this same list object, and the save
	 * button reads it.
	 */
	private List<ContactsInfoVO> avatarUrls = new ArrayList<ContactsInfoVO>();
	private List<String> userIds = new ArrayList<String>();

	/**
	 * User ID to picked flag. Every ContactAdapter constructor resets all its contacts to false,
	 * and getItemView unboxes the value directly.
	 */
	private HashMap<String, Boolean> mMap = new HashMap<String, Boolean>();
	/**
	 * Allocated as sections by contacts in the ContactAdapter constructor and recomputed for a row
	 * each time that row is bound.
	 */
	private boolean[][] isGroupMem;
	/**
	 * Number of picks shown in the save button label; it changes whenever avatarUrls gains or
	 * loses an entry.
	 */
	private int count = 0;

	/**
	 * Generation number for filterData: each call takes the next value, and only the call still
	 * holding the newest value may publish results.
	 */
	private int lastest = 0;

	/**
	 * Created on the main thread with the activity, so UI work arrives here from worker threads.
	 * Codes are 1 for local contacts loaded, 3 to close, 4 to toast a server message and 5 for a
	 * failed fetch.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// filterList is copied before mContacts is sorted, so it keeps database order
				// until the first search replaces it.
				if (mContacts.size() > 0) {
					filterList.clear();
					filterList.addAll(mContacts);
					Collections.sort(mContacts, pinyinComparator);
					mContactAdapter = new ContactAdapter(AddGroupMemActivity.this,
							mContacts);
					mPinnedHeaderListView.setAdapter(mContactAdapter);
					mStretchedListView.setAdapter(mAddMemberAdapter);
					initSearch();
				}
			} else if (msg.what == 3) {
				finish();
			} else if (msg.what == 4) {
				Toast.makeText(AddGroupMemActivity.this, (CharSequence) msg.obj,
						1000).show();
			} else if (msg.what == 5){
				Toast.makeText(AddGroupMemActivity.this, "获取失败", 1000).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addgroupmem_layout);
		mContactsDao = new ContactsDao(this);
		pinyinComparator = new PinyinComparator();
		// Listeners are attached only after initView has found the views they use.
		initView();
		initListeners();

		mAddMemberAdapter = new AddMemberAdapter(AddGroupMemActivity.this, avatarUrls);

		options = new DisplayImageOptions.Builder() // 显示图片的设置
				.showStubImage(0) // 在ImageView加载过程中显示图片
				.showImageForEmptyUri(R.drawable.default_portrait).// image连接地址为空时
				showImageOnFail(R.drawable.default_portrait).// image加载失败
				cacheInMemory() // 加载图片时会在内存中加载缓存
				.cacheOnDisc() // 加载图片时会在磁盘中加载缓存
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)// 设置图片缩放方式
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();

		groupId = getIntent().getStringExtra("groupId");
		// Existing members, used only to hide the add button on their rows.
		mGroupMembers = getIntent().getParcelableArrayListExtra("groupmem");

		sp = this.getSharedPreferences("config", MODE_PRIVATE);
		first = sp.getBoolean("first", true); // 判断是否第一次打开，如果第一次打开，会将用户同事数据保存sqlite中
		// True selects the server fetch, which also fills the database. False reads the saved
		// contacts.
		if (first) {
			getContacts(contactUrl);
		} else {
			getContacts();
		}

		mGroupMemberDao = new GroupMembersDao(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		sp = this.getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The flag is cleared only after the server contacts have been saved locally.
		if (first && contactsSaved) {
			editor.putBoolean("first", false);
		}
		editor.commit();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		headText = (TextView) findViewById(R.id.head_text);
		headText.setText("添加群组成员");
		addBtn = (Button) findViewById(R.id.btn_add_talk);
		addBtn.setVisibility(View.GONE);
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.addgroupmember_list);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		mSearchEditText = (SearchEditText) findViewById(R.id.addgroupmem_filter_edit);
		rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		btSave = (Button) findViewById(R.id.bt_save);
		mStretchedListView = (StretchedListView) findViewById(R.id.addmem_list);
		mScrollView = (HorizontalScrollView) findViewById(R.id.mScroll);
		tvNofriends = (TextView) findViewById(R.id.title_layout_no_groupmember);
		progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
	}

	private void initListeners() {
		btSave.setOnClickListener(this);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Sections are rebuilt from filterList so they match the rows shown. The flat list
				// has one header row per section followed by its items. With sections [A,B,#] and
				// 3 contacts under A, touching B gives position 1 and count 3+1 = 4, which is B's
				// header. An absent letter leaves the list where it is.
				if (mContactAdapter != null) {
					initSections(filterList);
					// 该字母首次出现的位置
					int position = 0;
					boolean existFlag = false;
					for (int j = 0; j < sections.length; j++) {
						if (s.equals(sections[j])) {
							position = j;
							existFlag = true;
						}
					}
					int count = 0;
					for (int j = 0; j < position; j++) {
						int tempCount = mContactAdapter.getCountForSection(j);
						count = count + tempCount + 1;
					}
					if (existFlag) {
						mPinnedHeaderListView.setSelection(count);
					}
				}
			}
		});

		StretchedListView.OnItemClickListener mListener = new StretchedListView.OnItemClickListener() {
			@Override
			public void onItemClick(StretchedListView parent, View view,
					int position, long id) {

				// Unpicks the tapped avatar. The flag is cleared and the main list refreshed so
				// its button turns dark; only then is the entry removed, because position indexes
				// avatarUrls.
				mMap.put(avatarUrls.get(position).getUserId(), false);
				mContactAdapter.notifyDataSetChanged();

				avatarUrls.remove(avatarUrls.get(position));
				mAddMemberAdapter.updateListView(avatarUrls);
				count--;
				btSave.setText("保存(" + count + ")");

			}
		};
		mStretchedListView.setOnItemClickListener(mListener);
	}

	private void initSearch() {
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the text hides the no-results label and runs an empty filter, which
				// restores all contacts.
				if (!TextUtils.isEmpty(s)) {
					filterData(s.toString());
				} else {
					tvNofriends.setVisibility(View.GONE);
					filterData("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Fetches contacts from the server, showing the progress bar from start to finish. Code "0"
	 * replaces mContacts, builds the adapter and starts a worker thread that saves to SQLite and
	 * sets the first-run flag. Any other code is shown as a toast through message 4, and a
	 * transport failure sends message 5.
	 */
	private void getContacts(String url) {
		SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					msg = response.getString("msg");

					if ("0".equals(code)) {
						mContactsResponse = new ContactsResponse();
						mContactsResponse.parseJson(response);
						mContacts.clear();
						mContacts.addAll(mContactsResponse.getContactsInfoVOs());
						filterList.clear();
						filterList.addAll(mContacts);
						initSections(mContacts);
						Collections.sort(mContacts, pinyinComparator);
						mContactAdapter = new ContactAdapter(
								AddGroupMemActivity.this, mContacts);
						mPinnedHeaderListView.setAdapter(mContactAdapter);
						initSearch();
						// This worker saves the same mContacts list the adapter shows, in its
						// sorted order.
						new Thread(new Runnable() {
							@Override
							public void run() {
								saveInfoToDB(mContacts);
								contactsSaved = true;
								getSharedPreferences("config", MODE_PRIVATE).edit()
										.putBoolean("first", false).commit();
							}
						}).start();

						mStretchedListView.setAdapter(mAddMemberAdapter);

					} else {
						Message mMsg = new Message();
						mMsg.what = 4;
						mMsg.obj = msg;
						mHandler.sendMessage(mMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Message mMsg = new Message();
				mMsg.what = 5;
				mHandler.sendMessage(mMsg);
			}

			@Override
			public void onFinish() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Loads saved contacts on a worker thread. The field is replaced with the DAO result, and
	 * message 1 makes the main thread sort it and build the adapters.
	 */
	private void getContacts() {
		if (mContacts.size() > 0) {
			mContacts.clear();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				mContacts = mContactsDao.getAllContacts();
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Filters mContacts off the main thread. A name matches if it contains the text, or if its
	 * full pinyin, its pinyin initials or its upper-cased full pinyin starts with it. The
	 * comparisons are case-sensitive, so the upper-cased test is what lets upper-case input match.
	 * Typing "a" then "ab" sets lastest to 1 and then 2, so the "a" run, holding 1, is dropped.
	 * The check is repeated on the main thread because another keystroke can arrive before the
	 * posted runnable runs.
	 */
	private void filterData(final String filterStr) {
		final List<ContactsInfoVO> filterDateList = new ArrayList<ContactsInfoVO>();
		lastest = lastest + 1;
		final int i = lastest;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (TextUtils.isEmpty(filterStr)) {
					filterDateList.clear();
					filterDateList.addAll(mContacts);
				} else {
					filterDateList.clear();
					for (ContactsInfoVO sortModel : mContacts) {
						String name = sortModel.getUserName();
						if ((name.indexOf(filterStr.toString()) != -1)
								|| ChineseToPinyin.getPingYin(name).startsWith(
										filterStr.toString())
								|| ChineseToPinyin.getPinYinHeadChar(name)
										.startsWith(filterStr.toString())
								|| ChineseToPinyin.getPingYin(name)
										.toUpperCase().startsWith(
												filterStr.toString())) {
							filterDateList.add(sortModel);
						}
					}
				}

				if (i == lastest) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (i == lastest) {
								// 根据a-z进行排序
								Collections.sort(filterDateList, pinyinComparator);
								filterList.clear();
								filterList.addAll(filterDateList);
								if (mContactAdapter != null) {
									mContactAdapter.updateListView(filterDateList);
								}
								if (filterDateList.size() == 0) {
									tvNofriends.setVisibility(View.VISIBLE);
								} else {
									tvNofriends.setVisibility(View.GONE);
								}
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Called only on the worker thread started after a successful server fetch.
	 */
	private void saveInfoToDB(List<ContactsInfoVO> mContacts) {
		mContactsDao.add(mContacts);
	}

	/**
	 * Uses the shared options, so an empty URI or a failed load shows the default portrait. The
	 * listener overrides only call super.
	 */
	private void showImageByUrl(String url, ImageView iv) {
		imageLoader.displayImage(url, iv, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
	}

	/**
	 * Shows contacts grouped by the outer sections field. A row is found by filtering the list for
	 * its section's letter and indexing that subset. The constructor rebuilds sections, sizes
	 * isGroupMem and sets every contact's flag in mMap to false.
	 */
	private final class ContactAdapter extends SectionedBaseAdapter implements
			SectionIndexer {
		private Context mContext;
		private List<ContactsInfoVO> mContactsInfoVOs;
		private ContactsInfoVO mContactsInfoVO = null;

		public ContactAdapter(Context context,
				List<ContactsInfoVO> mContactsInfoVOs) {
			mContext = context;
			this.mContactsInfoVOs = mContactsInfoVOs;
			initSections(mContactsInfoVOs);
			isGroupMem = new boolean[sections.length][mContactsInfoVOs.size()];
			int mListSize = mContactsInfoVOs.size();
			for (int i = 0; i < mListSize; i++) {
				mMap.put(mContactsInfoVOs.get(i).getUserId(), false);
			}
		}

		/**
		 * Swaps in the filtered list and rebuilds the shared sections, so section and row counts
		 * follow the search.
		 */
		public void updateListView(List<ContactsInfoVO> mContactsInfoVOs) {
			this.mContactsInfoVOs = mContactsInfoVOs;
			initSections(this.mContactsInfoVOs);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int section, int position) {
			return position;
		}

		@Override
		public long getItemId(int section, int position) {
			return position;
		}

		@Override
		public int getSectionCount() {
			return sections.length;
		}

		/**
		 * Scans the whole list on each call. sections is an empty array only before initSections
		 * first runs; after that it always holds at least "#".
		 */
		@Override
		public int getCountForSection(int section) {
			int sectionCount = 0;
			if (sections.length > 0) {
				List<ContactsInfoVO> mContactsInfoVOs = getContactBySortLetter(
						this.mContactsInfoVOs, sections[section]);
				sectionCount = mContactsInfoVOs.size();
			}
			return sectionCount;
		}

		/**
		 * Binds one contact row and reuses recycled views through ViewHolder. Group members get no
		 * add button. For other rows, the button toggles the contact between picked (green) and
		 * not picked (dark).
		 */
		@Override
		public View getItemView(final int section, final int position,
				View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.addgroupmem_layout_item, null);

				mViewHolder.civ = (CircleImageView) convertView
						.findViewById(R.id.contact_icon);
				mViewHolder.tvName = (TextView) convertView
						.findViewById(R.id.user_name);
				mViewHolder.tvDept = (TextView) convertView
						.findViewById(R.id.user_dept);
				mViewHolder.tvPos = (TextView) convertView
						.findViewById(R.id.user_pos);
				mViewHolder.ivAddMem = (ImageView) convertView
						.findViewById(R.id.iv_addmem);

				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			mContactsInfoVO = getContactBySortLetter(
					mContactsInfoVOs, sections[section]).get(position);
			showImageByUrl(mContactsInfoVO.getAvatarUrl(), mViewHolder.civ);
			mViewHolder.tvName.setText(mContactsInfoVO.getUserName());
			mViewHolder.tvDept.setText(mContactsInfoVO.getDeptInfos());
			mViewHolder.tvPos.setText(mContactsInfoVO.getPos());

			// Reset first because the same cell may have held a member on an earlier binding.
			isGroupMem[section][position] = false;
			if (mGroupMembers != null && mGroupMembers.size() > 0) {
				int gMemSize = mGroupMembers.size();
				for (int i = 0; i < gMemSize; i++) {
					if (mContactsInfoVO.getUserId().equals(
							mGroupMembers.get(i).getUserId())) {
						// A row found to be a group member is marked for this binding. Members get
						// no add button and cannot be picked.
						isGroupMem[section][position] = true;
					}
				}
			}

			if (isGroupMem[section][position]) {
				mViewHolder.ivAddMem.setVisibility(View.GONE);
			} else {
				mViewHolder.ivAddMem.setVisibility(View.VISIBLE);
				mViewHolder.ivAddMem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The contact is looked up again at tap time from the captured section and
						// position against the current list. The stored flag decides whether this
						// tap removes the pick or adds it.
						if (mMap.get(getContactBySortLetter(mContactsInfoVOs,
								sections[section]).get(position).getUserId())) {
							v.setBackgroundResource(R.drawable.addmem_dark);
							mMap.put(getContactBySortLetter(mContactsInfoVOs,
									sections[section]).get(position)
									.getUserId(), false);
							avatarUrls
									.remove(getContactBySortLetter(
											mContactsInfoVOs, sections[section])
											.get(position));

							count--;
							btSave.setText("保存(" + count + ")");
							mAddMemberAdapter.updateListView(avatarUrls);
						} else {
							v.setBackgroundResource(R.drawable.addmem_green);
							mMap.put(getContactBySortLetter(mContactsInfoVOs,
									sections[section]).get(position)
									.getUserId(), true);
							avatarUrls
									.add(getContactBySortLetter(
											mContactsInfoVOs, sections[section])
											.get(position));

							count++;
							btSave.setText("保存(" + count + ")");

							mAddMemberAdapter.updateListView(avatarUrls);
						}
					}
				});
			}

			// The background is set on every binding, so a recycled view never keeps another
			// contact's state.
			if (mMap.get(mContactsInfoVO.getUserId())) {
				mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_green);
			} else {
				mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_dark);
			}

			return convertView;
		}

		/**
		 * A section with no contacts, such as "#" when no name sorts there, gets the empty header
		 * layout. A new view is inflated on each call.
		 */
		@Override
		public View getSectionHeaderView(int section, View convertView,
				ViewGroup parent) {
			View view;
			if (getCountForSection(section) > 0) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.groups_list_head, null);
				final TextView tvGroupHeadName = (TextView) view
						.findViewById(R.id.group_head_name);
				tvGroupHeadName.setText(sections[section]);
			} else {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.groups_list_null_head, null);
			}
			return view;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCountForSection(section); i++) {
				String sortStr = mContactsInfoVOs.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Feeds the strip of picked avatars and hides the bottom bar when nothing is picked.
	 */
	private final class AddMemberAdapter extends BaseAdapter {
		private Context mContext;
		private List<ContactsInfoVO> avatarUrls;

		public AddMemberAdapter(Context con, List<ContactsInfoVO> avatarUrls) {
			mContext = con;
			this.avatarUrls = avatarUrls;
		}

		public void updateListView(List<ContactsInfoVO> avatarUrls) {
			this.avatarUrls = avatarUrls;
			if (avatarUrls.size() > 0) {
				rlBottom.setVisibility(View.VISIBLE);
			} else {
				rlBottom.setVisibility(View.GONE);
			}
			notifyDataSetChanged();
			// Runs 200 ms later and adds up the measured width of a fresh view for each item. It
			// then scrolls by that total, so three items of 60 px each give scrollTo(180, 0),
			// which the scroll view limits to its range.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					int mWidth = 0;
					for (int i = 0; i < getCount(); i++) {
						View mView = getView(i, null, mStretchedListView);
						mView.measure(0, 0);
						mWidth = mWidth + mView.getMeasuredWidth();
					}
					mScrollView.scrollTo(mWidth, 0);
				}
			}, 200);
		}

		@Override
		public int getCount() {
			return avatarUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Looks up the icon on each binding, since no holder is kept.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.addmemicon_item, null);
			}
			CircleImageView civ = (CircleImageView) convertView
					.findViewById(R.id.contact_icon);
			showImageByUrl(avatarUrls.get(position).getAvatarUrl(), civ);
			return convertView;
		}

	}

	private class ViewHolder {
		CircleImageView civ;
		TextView tvName;
		TextView tvDept;
		TextView tvPos;
		ImageView ivAddMem;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.back_layout) {
			finish();
		} else if (id == R.id.bt_save) {
			// Collects IDs in pick order into the reused userIds list. The save button sits in
			// rlBottom, which updateListView shows only when something is picked.
			int userSize = avatarUrls.size();

			userIds.clear();
			for (int j = 0; j < userSize; j++) {
				String userId = avatarUrls.get(j).getUserId();
				userIds.add(userId);
			}

			inviteGroupMem(inviteMemUrl, groupId, userIds);
		}
	}

	/**
	 * Posts {"groupId": ..., "userIds": [...]} as a UTF-8 JSON body. On code "0", the IDs go back
	 * under "addmembers" with result code 2, the screen closes, and the members are stored on a
	 * worker thread. The returned code is whatever the field holds when the request is queued,
	 * because the handlers set it later.
	 */
	private String inviteGroupMem(String reqUrl, String groupId,
			final List<String> userIds) {
		jsonObject = new JSONObject();
		try {
			jsonObject.put("groupId", groupId);
			jsonObject.put("userIds", new JSONArray(userIds));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		SnapHttpClient.post(this, reqUrl, getEtity(jsonObject),
				"application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							code = response.getString("code");
							msg = response.getString("msg");
							Intent intent = new Intent();
							if ("0".equals(code)) {
								// The cast holds because the only caller passes the userIds field,
								// which is an ArrayList.
								intent.putStringArrayListExtra("addmembers",
										(ArrayList<String>) userIds);
								setResult(2, intent);
								finish();

								new Thread(new Runnable() {
									@Override
									public void run() {
										saveGroupMemberToDB(userIds);
									}
								}).start();

							} else {
								Toast.makeText(AddGroupMemActivity.this, msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						code = "-1";
						Toast.makeText(AddGroupMemActivity.this, "邀请失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {

					}
				});

		return code;
	}

	/**
	 * Adds one row per user ID, each with the role "ordinary_member".
	 */
	private void saveGroupMemberToDB(List<String> userIds) {
		int s = userIds.size();
		for (int i = 0; i < s; i++) {
			mGroupMemberDao.add(groupId, userIds.get(i), "ordinary_member");
		}
	}

	private HttpEntity getEtity(JSONObject mJSONObject) {
		StringEntity mEntity = null;
		try {
			mEntity = new StringEntity(mJSONObject.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return mEntity;
	}

	private void initSections(List<ContactsInfoVO> mContactsInfoVOs) {
		// Each letter maps to the index of the last contact that has it, because put overwrites.
		// Letters [B,A,#,A] give {B:0, A:3, #:2}, then sorted keys [A,B], and sections [A,B,#]. An
		// empty list gives ["#"].
		alphaIndexer = new HashMap<String, Integer>();
		ContactsInfoVO mDeptMember;
		String firstChar;
		int size = mContactsInfoVOs.size();
		for (int i = 0; i < size; i++) {
			mDeptMember = mContactsInfoVOs.get(i);
			firstChar = mDeptMember.getSortLetters();
			alphaIndexer.put(firstChar, i);
		}
		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			if (!key.equals("#")) {
				keyList.add(key);
			}
		}
		Collections.sort(keyList);
		sections = new String[keyList.size() + 1];
		// The array is one slot longer than keyList, so toArray fills the first slots and leaves
		// the last for "#".
		keyList.toArray(sections);
		sections[sections.length - 1] = "#";
	}

	/**
	 * Keeps the input order and matches the sort letter exactly, so each section's row positions
	 * follow the order of the list passed in.
	 */
	private List<ContactsInfoVO> getContactBySortLetter(
			List<ContactsInfoVO> mList, String sortLetter) {
		List<ContactsInfoVO> contactsInfoVOs = new ArrayList<ContactsInfoVO>();
		int mLen = mList.size();
		for (int i = 0; i < mLen; i++) {
			if (sortLetter.equals(mList.get(i).getSortLetters())) {
				contactsInfoVOs.add(mList.get(i));
			}
		}
		return contactsInfoVOs;
	}

}
