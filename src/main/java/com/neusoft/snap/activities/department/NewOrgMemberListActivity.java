package com.neusoft.snap.activities.department;

/**
 * The department member list opened by ContactUtils.goToOrgMemberList; it is the list that
 * OrgMemberListActivity shows for the extras deptId, deptName and memberCount.
 */
public class NewOrgMemberListActivity extends OrgMemberListActivity {
}
