/*
 * Shows departments in a two-section list: the user's own departments first, then all others. Each
 * row shows a logo loaded by ImageLoader and a name, and a click opens that department's member
 * list by id. updateListView swaps both lists and redraws them. Separately, httpInfoRequest
 * fetches one department's details and stores them in vo. When the request finishes it posts 1 or
 * 0 to mHandler, which then opens the department home page or shows a toast. getItemView sets
 * mViewHolder and imgUrl right before initImg reads them.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.department.HomePageActivity;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.vo.DepartmentVO;
import com.neusoft.snap.vo.DeptListVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AllDeptsAdapter extends SectionedBaseAdapter{
	
	private Context context;
	/**
	 * The constructor replaces these defaults with the caller's lists, so a null list would fail
	 * on size() in getCountForSection.
	 */
	private List<DeptListVO> myDepts = new ArrayList<DeptListVO>();
	private List<DeptListVO> otherDepts = new ArrayList<DeptListVO>();
    /**
     * The section count is this array's length, which is two. Only index 1 is ever displayed,
     * because section 0 always gets the empty header.
     */
    private String[] groupHeadName = { "你所在的部门", "其他部门" };
    /**
     * Holds the row currently being bound. It must be set before initImg runs, because initImg
     * loads the icon into it.
     */
    ViewHolder mViewHolder;
    private String INFO_URL = "dept/home";
    ImageLoader imageLoader;
    DisplayImageOptions options;
    DepartmentVO vo;
    String imgUrl; 
    private RequestParams mParams;
    
    Intent intent = new Intent();

	public AllDeptsAdapter(Context context, List<DeptListVO> myDepts,
			List<DeptListVO> otherDepts) {
		super();
		this.context = context;
		this.myDepts = myDepts;
		this.otherDepts = otherDepts;
        // initImg rebuilds options on every call, so rows are displayed with its settings rather
        // than these.
        options = new DisplayImageOptions.Builder()
				.showStubImage(0)
				.showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	@Override
	public Object getItem(int section, int position) {
		// Returns the position index itself, not the department object.
		return position;
	}

	@Override
	public long getItemId(int section, int position) {
		return position;
	}

	@Override
	public int getSectionCount() {
		return groupHeadName.length;
	}

	@Override
	public int getCountForSection(int section) {
         // Any section other than 0 or 1, and any empty list, gives 0 rows.
         if(section==0){
        	 if(myDepts.size() > 0){
             	return myDepts.size();
             }
         }else if(section==1){
        	 if(otherDepts.size()>0){
             	return otherDepts.size();
        	 }
         }
		return 0;
	}

	@Override
	public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
		mViewHolder =null;
		// A fresh row is inflated once and its holder is cached in the tag; recycled rows reuse
		// that holder.
		if(convertView==null){
			mViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
					R.layout.department_item_layout, null);
            mViewHolder.mImgIcon=(CircleImageView)convertView.findViewById(R.id.depart_icon);
            mViewHolder.mDeptName=(TextView)convertView.findViewById(R.id.dept_name);
            convertView.setTag(mViewHolder);
		}else{
			mViewHolder=(ViewHolder)convertView.getTag();
		}
		// Every section other than 0 reads from otherDepts.
		if(section==0){
            imgUrl=myDepts.get(position).getDeptSmallLogo();
            initImg();
            mViewHolder.mDeptName.setText(myDepts.get(position).getName());
        }else {
        	imgUrl=otherDepts.get(position).getDeptSmallLogo();
            initImg();
        	mViewHolder.mDeptName.setText(otherDepts.get(position).getName());
        }
		
		// The listener is replaced on each bind, so a recycled row clicks through to its current
		// section and position.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContactUtils.DepartMemberListInfo info = new ContactUtils.DepartMemberListInfo();
				// The list is looked up at click time, so after updateListView the same position
				// reads from the new list.
				info.setDeptId((section == 0 ? myDepts : otherDepts).get(position).getDeptId());
				ContactUtils.goToDepartMemberListInfoPage(context, info);
			}
		});
		
		return convertView;
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View  view = null;
		// Section 0, and any empty section, gets the header layout without a label. Only a
		// non-empty section 1 shows its name.
		if(section==0||getCountForSection(section)<=0){
			view = LayoutInflater.from(context).inflate(R.layout.groups_list_null_head, null);
		}else{
			view = LayoutInflater.from(context).inflate(R.layout.groups_list_head, null);
	        TextView tvGroupHeadName = (TextView) view
					.findViewById(R.id.group_head_name);
			tvGroupHeadName.setText(groupHeadName[section]);
		}
		return view;
	}
	
	/**
	 * 描述数据改变
	 * @param mInsideGroups
	 * @param mOutsideGroups
	 */
	public void updateListView(List<DeptListVO> mInsideGroups,List<DeptListVO> mOutsideGroups){
		// The lists are stored by reference, so the caller's later edits show up at the next
		// redraw.
		this.myDepts=mInsideGroups;
		this.otherDepts=mOutsideGroups;
		notifyDataSetChanged();
	}
	
	/**
	 * 部门详情请求结束后：获取成功则进入部门主页，否则提示
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// onFinish sets what to 1 only when vo was parsed, so vo is not null on this branch.
			if(msg.what==1){
            	// The department home page reads its id and name from these extras.
            	intent.setClass(context, HomePageActivity.class);
            	intent.putExtra("deptId", vo.getDeptId()).putExtra("deptName", vo.getName());
                context.startActivity(intent);
         }else{
            Toast.makeText(context, R.string.no_dept, Toast.LENGTH_SHORT).show();
        }
		}
		 
	};
	
	/**
	 * 通过部门ID请求部门详情
	 * @param DEPT_ID
	 */
	public void httpInfoRequest(String DEPT_ID){
		mParams=new RequestParams();
		mParams.put("deptId",DEPT_ID);
		// Clearing vo means a failed or unparsable response leaves it null, so an earlier
		// department is never reported.
		vo=null;
		SnapHttpClient.get(INFO_URL, mParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					// Maps the "result" object onto a DepartmentVO. A missing key or a mapping
					// error is printed and leaves vo null.
					vo=(DepartmentVO)Reflection.getVOFromJSONObject(response.getJSONObject("result"), DepartmentVO.class);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(Throwable e,
					String errorResponse) {
				super.onFailure(e, errorResponse);
			}

			@Override
			public void onFinish() {
				// The message is decided here from vo alone. A failure, which never sets vo,
				// therefore sends 0 and produces the toast.
				Message msg = new Message();
				if(vo != null){
					msg.what = 1;
				}else{
					msg.what = 0;
				}
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 使用IamgeLoader加载头像
	 */
    public void initImg(){
        // displayImage loads imgUrl into the current row's icon. A null or empty URL shows the
        // transparent image, and a failed load shows the default portrait.
        imageLoader = ImageLoader.getInstance(); // Get singleton instance
        options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent)
				.showImageOnFail(R.drawable.default_portrait)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
        
		imageLoader.displayImage(imgUrl, mViewHolder.mImgIcon, options, new SimpleImageLoadingListener(){});
    }
	
	/**
	 * 当前页面布局
	 */
	private final class ViewHolder{

		CircleImageView mImgIcon;
		TextView mDeptName;
	}

}
