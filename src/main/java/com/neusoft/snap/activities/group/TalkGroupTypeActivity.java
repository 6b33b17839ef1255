/*
 * Lets the user choose which kind of talk group to create, company or temporary. The
 * default-selected and excluded member IDs from the previous page are read in onCreate and passed
 * unchanged to ContactUtils.goToCreateTalkGroupAndAddMembers, with type "2" for a company group
 * and "1" for a temporary group.
 */
package com.neusoft.snap.activities.group;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.SelectMembersUtils;

import java.util.ArrayList;

/**
 * 把当前页到前一页的intent extra传递给各类型的群分别处理
 * 
 *
 */
public class TalkGroupTypeActivity extends NmafFragmentActivity {
    /**
     * 标题栏
     */
    SnapTitleBar snapTitleBar;
    
    /**
     * 类型第一项
     */
    RelativeLayout rlCompany;
    /**
     * 类型第二项
     */
    RelativeLayout rlNormal;
    /**
     * 前一个群页面带过来的默认选中成员的id集合
     */
    ArrayList<String> defaultUserIds = new ArrayList<String>();
    
    /**
     * 前一个群页面带过来的默认不可选中成员的id集合
     */
    ArrayList<String> excludeUserIds = new ArrayList<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is added to SelectMembersUtils' activity stack before its layout is set.
        SelectMembersUtils.addToActivityStacks(this);
        setContentView(R.layout.activity_talkgroup_type);
        
        // These calls replace the empty lists created at declaration; getStringArrayListExtra
        // returns null when the extra is absent, and that null is passed on as it is.
        defaultUserIds = getIntent().getStringArrayListExtra("mySelectUserIds");
        excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
        
        initView();
    }
    
    public void initView() {
        snapTitleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        snapTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rlCompany = (RelativeLayout)findViewById(R.id.rl_talk_group_company);
        rlNormal = (RelativeLayout)findViewById(R.id.rl_talk_group_normal);
        
        rlCompany.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //企业群
                ContactUtils.goToCreateTalkGroupAndAddMembers(getActivity(), defaultUserIds, excludeUserIds, "2");
            }
        });
        
        rlNormal.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //临时群
                ContactUtils.goToCreateTalkGroupAndAddMembers(getActivity(), defaultUserIds, excludeUserIds, "1");

            }
        });
    }
}
