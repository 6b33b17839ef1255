package com.neusoft.snap.activities.department;

import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapHttpClient;

/**
 * The departments the user belongs to (dept/mydepts); a row opens that department in the
 * organisation tree.
 */
public class MyDeptListActivity extends OrganizationListActivity {

    @Override
    protected void loadData() {
        titleBar.setTitle(getString(R.string.my_dept_list_title));
        SnapHttpClient.get("dept/mydepts", new RequestParams(), new DeptListHandler());
    }
}
