package com.neusoft.snap.activities.department;

import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapHttpClient;

/**
 * The external organisations (dept/outer); a row opens that department in the organisation tree.
 */
public class ExternalDeptsActivity extends OrganizationListActivity {

    @Override
    protected void loadData() {
        titleBar.setTitle(getString(R.string.external_depts_title));
        SnapHttpClient.get("dept/outer", new RequestParams(), new DeptListHandler());
    }
}
