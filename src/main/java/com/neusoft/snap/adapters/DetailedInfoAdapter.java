/*
 * Shows a person's profile as label and value rows, taken from PersonalInfoVOToList as one map per
 * row. getView inflates a new row on each call. It writes the map's key as the label and its value
 * as the text, and shows the arrow icon only for labels listed in itemHasBtn.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.utils.PersonalInfoVOToList;
import com.neusoft.snap.vo.PersonalInfoVO;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 详细资料界面的列表项适配器
 *
 */
public class DetailedInfoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater listContainer;// 视图容器
    private List<Map<String, String>> listItems;

    // 带有加载图标的项
    public static final String[] itemHasBtn = new String[]{"自我介绍","业务特长","兴趣爱好"};

    /**
     * The rows are built here. setListItems can replace them later, but the list redraws only
     * after notifyDataSetChanged.
     */
    public DetailedInfoAdapter(Context context,PersonalInfoVO personalInfoVO) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        setListItems(personalInfoVO);
    }

    /**
     * listview项数量
     */
    public int getCount() {
        return listItems.size();
    }

    /**
     * listview中指定的一项
     * @param position 位置
     * @return 项
     */
    public Object getItem(int position) {
        return listItems.get(position);
    }

    /**
     * listview中指定一项的id
     * @param position 位置
     * @return 项id
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取指定位置的视图对象
     *
     * @param position    位置
     * @param convertView 缓存视图
     * @param parent      视图组
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, and convertView is never reused.
        View itemView = listContainer.inflate(R.layout.detail_info_item,null);
        TextView detailInfoItemFlag = (TextView)itemView.findViewById(R.id.detailinfoitemflag);
        TextView detailInfoItemText = (TextView)itemView.findViewById(R.id.detailinfoitemtext);
        ImageView detailInfoItemBtn = (ImageView)itemView.findViewById(R.id.detailinfoitembtn);
        Map<String,String> itemMap = listItems.get(position);
        Set<String> key = itemMap.keySet();
        // Each key overwrites the label, text and icon, so a map with several entries shows only
        // the one iterated last.
        for (Iterator<String> it = key.iterator();it.hasNext();){
            String str = it.next();
            detailInfoItemFlag.setText(str);
            detailInfoItemText.setText(itemMap.get(str));
            if(itemHasBtn(str)){
                detailInfoItemBtn.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE keeps the icon's space, so text lines up across rows with and without
                // the icon.
                detailInfoItemBtn.setVisibility(View.INVISIBLE);
            }
        }
        return itemView;
    }

    //判断item是否带有指向图标
    public boolean itemHasBtn(String str){
        // Exact, case-sensitive match against the labels in itemHasBtn; any other label returns
        // false.
        for (int i = 0;i < itemHasBtn.length;i++){
            if(str.equals(itemHasBtn[i])){
                return true;
            }
        }
        return false;
    }

    public void setListItems(PersonalInfoVO personalInfoVO) {
        this.listItems = PersonalInfoVOToList.personalInfoVOToList(personalInfoVO);
    }
}
