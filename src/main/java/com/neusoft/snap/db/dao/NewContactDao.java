/*
 * Holds the table name and column names of the contact table as public constants for SQL built
 * elsewhere. The class has only constants and no methods, so any table schema and the queries must
 * use these same strings. Renaming a value here changes the column that code asks for without
 * changing the stored table.
 */
package com.neusoft.snap.db.dao;

/**
 * 最新的通讯录表<br>
 */
public class NewContactDao {
	public static final String CONTACT_TABLE_NAME = "contact";

	/**
	 * The row's id column is separate from userid and staffId, which are their own columns.
	 */
	public static final String COLUMN_CONTACT_ID = "id";
	public static final String COLUMN_CONTACT_USER_ID = "userid";
	public static final String COLUMN_CONTACT_USER_NAME = "username";
	public static final String COLUMN_CONTACT_NAME = "name";
	public static final String COLUMN_CONTACT_TYPE = "type";
	/**
	 * Names mix all-lowercase and camelCase spellings. SQLite matches column names without regard
	 * to case, but string comparisons in Java code do not, so use these constants rather than
	 * retyping the names.
	 */
	public static final String COLUMN_CONTACT_ADMINSTATE = "adminState";
	public static final String COLUMN_CONTACT_TELEPHONE = "telephone";
	public static final String COLUMN_CONTACT_POS = "pos";
	public static final String COLUMN_CONTACT_VP = "vp";
	public static final String COLUMN_CONTACT_COMPANY = "company";
	public static final String COLUMN_CONTACT_DEPT = "dept";
	public static final String COLUMN_CONTACT_MOBILEPHONE = "mobilephone";
	public static final String COLUMN_CONTACT_SIGNATURE = "signature";
	public static final String COLUMN_CONTACT_GENDER = "gender";
	public static final String COLUMN_CONTACT_LOCATION = "location";
	public static final String COLUMN_CONTACT_MOBILECONTACTNAME = "mobilecontactname";
	public static final String COLUMN_CONTACT_RELATION = "relation";
	public static final String COLUMN_CONTACT_STAFFID = "staffId";
	public static final String COLUMN_CONTACT_FAX = "fax";
	public static final String COLUMN_CONTACT_BIRTHDAY = "birthday";
	public static final String COLUMN_CONTACT_REGION = "region";
	public static final String COLUMN_CONTACT_EMAIL = "email";
	public static final String COLUMN_CONTACT_ADDRESS = "address";
	public static final String COLUMN_CONTACT_INTRODUCE = "introduce";
	public static final String COLUMN_CONTACT_WORKSPLACE = "workPlace";
	public static final String COLUMN_CONTACT_SORTLETTER = "sortletter";
	public static final String COLUMN_CONTACT_HIDE = "hide";
	public static final String COLUMN_CONTACT_HAS_OUTERS = "hasOuters";
	public static final String COLUMN_CONTACT_HIDEMOBILE = "hideMobile";
	public static final String COLUMN_CONTACT_STARFRIEND = "starFriend";
	public static final String COLUMN_CONTACT_OUTERDEPTS = "outerDepts";
	public static final String COLUMN_CONTACT_DEPTINFOS = "deptInfos";
	public static final String COLUMN_CONTACT_NOTSHOWFIELDS = "notShowFields";

}
