/*
 * Lists a department's supervisors, its superior department and its subordinate departments in up
 * to three sections, leaving out any empty group. The constructor records one (supervisor count),
 * two (1 when a superior with a deptId other than "null" exists) and three (subordinate count).
 * getItem, getCountForSection and getHeaderContext each repeat the same mapping from a compacted
 * section index to a group, so they must change together. Supervisor rows open a personal home
 * page by userId; department rows open the department home page by deptId.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.activities.department.HomePageActivity;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.vo.DepartmentVO;
import com.neusoft.snap.vo.SuperiorDeptVO;
import com.neusoft.snap.vo.Superviosr;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 部门主页人员列表(主管、上级、下级)-详细资料界面
 * 
 * 
 */
public class DTAdapter extends SectionedBaseAdapter {

    private Context context;// 上下文
    private LayoutInflater listContainer;// 视图容器
    private List<Superviosr> superviosrs;//主管
    private SuperiorDeptVO upDT;//上级部门
    /**
     * Header titles indexed as supervisors, superior department, subordinate departments.
     */
    private String[] headtitles = { "负责人", "上级部门", "下级部门" };
    private List<SuperiorDeptVO> downDTs;//下级部门
    private ImageLoader imageLoader;

    private int sectionCount = 0;
    /**
     * Row counts per group. two is only ever 0 or 1, since there is at most one superior
     * department.
     */
    private int one = 0;
    private int two = 0;
    private int three = 0;

    /**
     * 构造方法
     * 
     * @param context 界面
     * @param departmentVO 对象
     */
    public DTAdapter(Context context, DepartmentVO departmentVO) {
        this.context = context;
        listContainer = LayoutInflater.from(context);

        superviosrs = departmentVO.getSuperviosrList();
        // A section exists only for a non-empty group, so sectionCount ranges from 0 to 3.
        if (superviosrs.size() != 0)
            sectionCount++;
        one = superviosrs.size();

        upDT = departmentVO.getSuperiorDept();
        // A superior whose deptId is the string "null" is treated as absent.
        if (upDT != null && !"null".equals(upDT.getDeptId())) {
            sectionCount++;
            two = 1;
        }

        downDTs = departmentVO.getSubordinateDepts();
        if (downDTs.size() != 0)
            sectionCount++;
        three = downDTs.size();

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * 子项
     */
    public Object getItem(int section, int position) {
        // Section 2 exists only when all three groups do, so it is always the subordinates.
        // Section 1 is the superior when supervisors and superior both exist, and otherwise the
        // subordinates. Section 0 is the first non-empty group. For example, 2 supervisors, no
        // superior and 3 subordinates make section 0 the supervisors and section 1 the
        // subordinates.
        if (2 == section) {
            return downDTs.get(position);
        } else if (1 == section) {
            if (one * two != 0)
                return upDT;
            else
                return downDTs.get(position);
        } else {
            if (one != 0)
                return superviosrs.get(position);
            else {
                if (two != 0)
                    return upDT;
                else
                    return downDTs.get(position);
            }
        }
    }

    /**
     * 子项id
     */
    public long getItemId(int section, int position) {
        // Every row reports id 0.
        return 0l;
    }

    /**
     * 组别数
     */
    public int getSectionCount() {
        return sectionCount;
    }

    /**
     * 某组别项数
     */
    public int getCountForSection(int section) {
        // Uses the same mapping as getItem. The superior section always has exactly one row.
        if (2 == section) {
            return three;
        } else if (1 == section) {
            if (one * two != 0)
                return two;
            else
                return three;
        } else {
            if (one != 0)
                return one;
            else {
                if (two != 0)
                    return two;
                else
                    return three;
            }
        }
    }

    /**
     * 子项视图
     */
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = listContainer.inflate(R.layout.groups_list_item, null);
            mViewHolder.photo = (CircleImageView) convertView.findViewById(R.id.group_icon);
            mViewHolder.tvname = (TextView) convertView.findViewById(R.id.group_name);
            mViewHolder.tvcontext = (TextView) convertView.findViewById(R.id.group_type);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Any row that is not a supervisor is cast to SuperiorDeptVO, which covers both the
        // superior and the subordinate groups.
        Object object = getItem(section, position);
        if (object instanceof Superviosr) {
            final Superviosr temp = (Superviosr) object;
            imageLoader.displayImage(temp.getAvatarUrl(), mViewHolder.photo);
            mViewHolder.tvname.setText(temp.getUserName());
            mViewHolder.tvcontext.setText(temp.getPos());
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(context, PersonalHomePageActivity.class);
                    intent.putExtra("userId", temp.getUserId());
                    context.startActivity(intent);
                }
            });
        } else {
            final SuperiorDeptVO temp = (SuperiorDeptVO) object;
            imageLoader.displayImage(temp.getDeptSmallLogo(), mViewHolder.photo);
            mViewHolder.tvname.setText(temp.getName());
            // Department rows clear the subtitle, because a recycled view may still hold a
            // supervisor's position.
            mViewHolder.tvcontext.setText("");
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(context, HomePageActivity.class); // 跳转到部门详情
                    intent.putExtra("deptId", temp.getDeptId());
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    /**
     * 组别头视图
     */
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Header holders fill only tvname; their other fields stay null.
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = listContainer.inflate(R.layout.groups_list_head, null);
            mViewHolder.tvname = (TextView) convertView.findViewById(R.id.group_head_name);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        mViewHolder.tvname.setText(getHeaderContext(section));
        return convertView;
    }

    private class ViewHolder {
        public CircleImageView photo;
        public TextView tvname;
        public TextView tvcontext;
    }

    /**
     * 返回头标题
     * @param section：索引
     * @return 标题
     */
    public String getHeaderContext(int section) {
        // Chooses the title with the same mapping as getItem, so a header always names the group
        // its rows come from.
        String title = "";
        if (2 == section) {
            title = headtitles[2];
        } else if (1 == section) {
            if (one * two != 0)
                title = headtitles[1];
            else
                title = headtitles[2];
        } else {
            if (one != 0)
                title = headtitles[0];
            else {
                if (two != 0)
                    title = headtitles[1];
                else
                    title = headtitles[2];
            }
        }
        return title;
    }
}
