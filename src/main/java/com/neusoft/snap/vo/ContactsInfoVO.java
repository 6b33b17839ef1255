/*
 * Carries one contact along three routes: Gson fills the fields by name from server lists, the
 * setters let other code fill it, and the Parcelable code moves it between components. The
 * selection methods of SelectBaseVO map onto userId and userName, so choosing a contact in a
 * picker reads and writes those two fields. Both constructors set the target type to "user". The
 * parcel constructor and writeToParcel share one field order, and that order is the only link
 * between what is written and what is read back.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A colleague or friend as the contact lists, the local contact table and the member pickers
 * hold it. The target id and name of a selection are the user id and name. Department infos,
 * outer departments and hidden fields are JSON strings. Gson reads it from server lists too, so
 * the field names are the JSON keys.
 */
public class ContactsInfoVO extends SelectBaseVO {
    private String address;
    /**
     * Boolean flags have getters named getX rather than isX; Gson reads and writes the field
     * itself, so the getter name does not affect the JSON.
     */
    private boolean adminState;
    private String avatarUrl;
    private String company;
    /**
     * deptInfos and outerDepts are stored as raw JSON text; callers parse them, and this class
     * never checks their shape.
     */
    private String deptInfos;
    private String email;
    private String fax;
    private String gender;
    private boolean hasOuters;
    /**
     * hide, hideMobile, type and vp are ints, moved with writeInt and readInt in the parcel, and
     * they default to 0 when the JSON leaves them out.
     */
    private int hide;
    private int hideMobile;
    private String introduce;
    private String mobileContactName;
    private String mobilephone;
    private String name;
    private String notShowFields;
    private String outerDepts;
    private String pos;
    private String region;
    private String relation;
    private String sortLetters;
    private String staffId;
    private boolean starFriend;
    private String telephone;
    private int type;
    /**
     * userId doubles as the target id: getTargetId and setTargetId read and write this field
     * directly.
     */
    private String userId;
    private String userName;
    private int vp;
    private String workPlace;
    /**
     * birthday, dept, location and signature have setters only, but they still travel in the
     * parcel, at its end.
     */
    private String birthday;
    private String dept;
    private String location;
    private String signature;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getAdminState() {
        return adminState;
    }

    public void setAdminState(boolean adminState) {
        this.adminState = adminState;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDeptInfos() {
        return deptInfos;
    }

    public void setDeptInfos(String deptInfos) {
        this.deptInfos = deptInfos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean getHasOuters() {
        return hasOuters;
    }

    public void setHasOuters(boolean hasOuters) {
        this.hasOuters = hasOuters;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public int getHideMobile() {
        return hideMobile;
    }

    public void setHideMobile(int hideMobile) {
        this.hideMobile = hideMobile;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getMobileContactName() {
        return mobileContactName;
    }

    public void setMobileContactName(String mobileContactName) {
        this.mobileContactName = mobileContactName;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotShowFields() {
        return notShowFields;
    }

    public void setNotShowFields(String notShowFields) {
        this.notShowFields = notShowFields;
    }

    public String getOuterDepts() {
        return outerDepts;
    }

    public void setOuterDepts(String outerDepts) {
        this.outerDepts = outerDepts;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public boolean getStarFriend() {
        return starFriend;
    }

    public void setStarFriend(boolean starFriend) {
        this.starFriend = starFriend;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getVp() {
        return vp;
    }

    public void setVp(int vp) {
        this.vp = vp;
    }

    public String getWorkPlace() {
        return workPlace;
    }

    public void setWorkPlace(String workPlace) {
        this.workPlace = workPlace;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Sets the target type right after the base constructor, so a new contact starts as a user
     * target.
     */
    public ContactsInfoVO() {
        super();
        setTargetType("user");
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A parcel carries no field
     * names, so one swapped or missing line shifts every later value; for example, reading vp
     * before type would give each field the other's number.
     */
    protected ContactsInfoVO(Parcel in) {
        super(in);
        // Called after super(in), so the type ends as "user" whatever the base part of the parcel
        // held.
        setTargetType("user");
        address = in.readString();
        // Each boolean comes back from an int, and only 1 gives true, matching the 1 or 0 that
        // writeToParcel writes.
        adminState = in.readInt() == 1;
        avatarUrl = in.readString();
        company = in.readString();
        deptInfos = in.readString();
        email = in.readString();
        fax = in.readString();
        gender = in.readString();
        hasOuters = in.readInt() == 1;
        hide = in.readInt();
        hideMobile = in.readInt();
        introduce = in.readString();
        mobileContactName = in.readString();
        mobilephone = in.readString();
        name = in.readString();
        notShowFields = in.readString();
        outerDepts = in.readString();
        pos = in.readString();
        region = in.readString();
        relation = in.readString();
        sortLetters = in.readString();
        staffId = in.readString();
        starFriend = in.readInt() == 1;
        telephone = in.readString();
        type = in.readInt();
        vp = in.readInt();
        workPlace = in.readString();
        birthday = in.readString();
        dept = in.readString();
        location = in.readString();
        signature = in.readString();
    }

    /**
     * Writes the base part first, then each field of this class in the read order. userId and
     * userName are not in this list, so whether they survive depends on the base part.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(address);
        dest.writeInt(adminState ? 1 : 0);
        dest.writeString(avatarUrl);
        dest.writeString(company);
        dest.writeString(deptInfos);
        dest.writeString(email);
        dest.writeString(fax);
        dest.writeString(gender);
        dest.writeInt(hasOuters ? 1 : 0);
        dest.writeInt(hide);
        dest.writeInt(hideMobile);
        dest.writeString(introduce);
        dest.writeString(mobileContactName);
        dest.writeString(mobilephone);
        dest.writeString(name);
        dest.writeString(notShowFields);
        dest.writeString(outerDepts);
        dest.writeString(pos);
        dest.writeString(region);
        dest.writeString(relation);
        dest.writeString(sortLetters);
        dest.writeString(staffId);
        dest.writeInt(starFriend ? 1 : 0);
        dest.writeString(telephone);
        dest.writeInt(type);
        dest.writeInt(vp);
        // The four setter-only fields close the parcel; a new field added here must go in the same
        // place in the parcel constructor.
        dest.writeString(workPlace);
        dest.writeString(birthday);
        dest.writeString(dept);
        dest.writeString(location);
        dest.writeString(signature);
    }

    /**
     * Android finds this public static CREATOR by name to rebuild contacts from a parcel, for
     * example when one is passed in an Intent extra.
     */
    public static final Parcelable.Creator<ContactsInfoVO> CREATOR = new Parcelable.Creator<ContactsInfoVO>() {
        @Override
        public ContactsInfoVO createFromParcel(Parcel source) {
            return new ContactsInfoVO(source);
        }

        @Override
        public ContactsInfoVO[] newArray(int size) {
            // Returns an array of nulls, which the caller fills entry by entry.
            return new ContactsInfoVO[size];
        }
    };

    /**
     * Returns userId, which stays null until Gson, setUserId or setTargetId sets it.
     */
    @Override
    public String getTargetId() {
        return userId;
    }

    /**
     * Setting the target id overwrites userId, so the selected id and the contact's own id are one
     * value.
     */
    @Override
    public void setTargetId(String targetId) {
        this.userId = targetId;
    }

    @Override
    public String getTargetName() {
        return userName;
    }

    /**
     * Setting the target name overwrites userName, not name or mobileContactName.
     */
    @Override
    public void setTargetName(String targetName) {
        this.userName = targetName;
    }
}
