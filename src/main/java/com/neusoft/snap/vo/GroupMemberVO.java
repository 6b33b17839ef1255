/*
 * Holds one group member's contact and profile strings and lets Android copy it between components
 * as a Parcelable. writeToParcel writes all eleven fields in declaration order, and the Parcel
 * constructor reads them back in that same order, so the two must always be edited together. Fill
 * it with the no-argument constructor and setters, or set every field at once with the
 * eleven-argument constructor.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a group, filled by GroupMemberResponse or built from the local contact table.
 * Role is the member's role in the group (for example "ordinary_member"). Parcelable: the
 * member list travels to AddGroupMemActivity under "groupmem".
 */
public class GroupMemberVO implements Parcelable {
    /**
     * Email, relation and gender have setters but no getters in this class, yet each is still
     * written to and read from the parcel like every other field.
     */
    private String mobilephone;
    private String email;
    private String avatarUrl;
    private String userId;
    private String relation;
    private String role;
    private String gender;
    private String userName;
    private String dept;
    private String pos;
    private String sortLetters;

    public String getMobilephone() {
        return mobilephone;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public GroupMemberVO() {
    }

    /**
     * Arguments follow the same order as the fields and the parcel. All eleven are Strings, so
     * passing two in the wrong positions compiles without error and silently swaps their values.
     */
    public GroupMemberVO(String mobilephone, String email, String avatarUrl, String userId, String relation, String role, String gender, String userName, String dept, String pos, String sortLetters) {
        this.mobilephone = mobilephone;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.userId = userId;
        this.relation = relation;
        this.role = role;
        this.gender = gender;
        this.userName = userName;
        this.dept = dept;
        this.pos = pos;
        this.sortLetters = sortLetters;
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. If one read moved, e.g.
     * email read before mobilephone, each field would receive the other's value with no error.
     */
    protected GroupMemberVO(Parcel in) {
        mobilephone = in.readString();
        email = in.readString();
        avatarUrl = in.readString();
        userId = in.readString();
        relation = in.readString();
        role = in.readString();
        gender = in.readString();
        userName = in.readString();
        dept = in.readString();
        pos = in.readString();
        sortLetters = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString returns it, so fields that were never set
        // survive the round trip as null.
        dest.writeString(mobilephone);
        dest.writeString(email);
        dest.writeString(avatarUrl);
        dest.writeString(userId);
        dest.writeString(relation);
        dest.writeString(role);
        dest.writeString(gender);
        dest.writeString(userName);
        dest.writeString(dept);
        dest.writeString(pos);
        dest.writeString(sortLetters);
    }

    @Override
    public int describeContents() {
        // Only strings are held, with no file descriptors or other special objects, so no content
        // flags apply.
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR when rebuilding the object from a
     * Parcel. createFromParcel delegates to the reading constructor, and newArray creates typed
     * arrays of the requested size.
     */
    public static final Parcelable.Creator<GroupMemberVO> CREATOR = new Parcelable.Creator<GroupMemberVO>() {
        @Override
        public GroupMemberVO createFromParcel(Parcel source) {
            return new GroupMemberVO(source);
        }

        @Override
        public GroupMemberVO[] newArray(int size) {
            return new GroupMemberVO[size];
        }
    };
}
