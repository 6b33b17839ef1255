/*
 * Holds a user's full profile as text fields, four int fields, one boolean, several lists and the
 * two nested department types, with plain accessors and no logic. Getters hand back the stored
 * list references, so a caller that changes a returned list also changes this profile. No field
 * has an initialiser, so anything the filler leaves out stays null, 0 or false.
 */
package com.neusoft.snap.vo;

import java.util.List;

/**
 * A user's profile as user/obtain and userprofile/obtain return it: gson and Reflection fill it
 * from the result object, so the field names are the JSON keys. Type 0 is an inner user whose
 * departments are in deptInfos, 1 an outer user with outerDepts. The fields are declared here
 * because the profile screens read and write them by name.
 */
public class PersonalInfoVO {
    /**
     * Several fields, such as address, company, fax, location, region, relation, staffId,
     * telephone and workPlace, have getters but no setters, so they are read-only outside the
     * filler.
     */
    private String address;
    /**
     * avatars and the other lists stay null when the reply lacks them, so check for null before
     * iterating.
     */
    private List<String> avatars;
    private String birthday;
    private String company;
    private String dept;
    private List<DepInfo> deptInfos;
    private String email;
    private String fax;
    private String gender;
    /**
     * hide, hideMobile, type and vp are primitive ints, so an absent value reads as 0. For type,
     * that makes a user with no type look like an inner user.
     */
    private int hide;
    private int hideMobile;
    private String introduce;
    private String location;
    private String mobilephone;
    /**
     * modifiedFields, notShowFields, deptInfos and outerDepts have getters only, but their
     * contents can still change through the returned list.
     */
    private List<String> modifiedFields;
    private List<String> notShowFields;
    private List<OuterDepInfo> outerDepts;
    private String pos;
    private String region;
    private String relation;
    private String staffId;
    private String telephone;
    private int type;
    private String userId;
    private String userName;
    private int vp;
    private String workPlace;
    /**
     * hasOuters defaults to false and is read through isHasOuters.
     */
    private boolean hasOuters;
    /**
     * emailValidated is text, not a boolean, and is never checked here.
     */
    private String emailValidated;
    private String hobbies;
    private String hometown;
    private String speciality;

    public String getAddress() {
        return address;
    }

    public List<String> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<String> avatars) {
        this.avatars = avatars;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCompany() {
        return company;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public List<DepInfo> getDeptInfos() {
        return deptInfos;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public String getLocation() {
        return location;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public List<String> getModifiedFields() {
        return modifiedFields;
    }

    public List<String> getNotShowFields() {
        return notShowFields;
    }

    public List<OuterDepInfo> getOuterDepts() {
        return outerDepts;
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

    public String getRelation() {
        return relation;
    }

    public String getStaffId() {
        return staffId;
    }

    public String getTelephone() {
        return telephone;
    }

    public int getType() {
        return type;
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

    public String getWorkPlace() {
        return workPlace;
    }

    public boolean isHasOuters() {
        return hasOuters;
    }

    public String getEmailValidated() {
        return emailValidated;
    }

    public void setEmailValidated(String emailValidated) {
        this.emailValidated = emailValidated;
    }

    public String getHobbies() {
        return hobbies;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    /** A department of an inner user, shown as "parentDept-dept". */
    public static class DepInfo {
        /**
         * These fields are public and have no accessors. For example, parentDept "Sales" and dept
         * "East" would show as "Sales-East"; whoever joins them must handle a null part.
         */
        public String parentDept;
        public String dept;
        public String position;
    }

    /** A department of an outer user in its own organisation. */
    public static class OuterDepInfo {
        /**
         * Like DepInfo but with orgRoot added before parentDept; all four fields are public and
         * may be null.
         */
        public String orgRoot;
        public String parentDept;
        public String dept;
        public String position;
    }
}
