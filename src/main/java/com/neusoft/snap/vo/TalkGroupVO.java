/*
 * A selectable chat group. It maps SelectBaseVO's target id and name onto its own id and name
 * fields, fixes the target type to "group", and builds its avatar URL from the id. Equality and
 * hash code use only id. The parcel code writes the parent's data, then count and creator id, and
 * the parcel constructor reads them back in that same order; notifyStatus is not written to the
 * parcel.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.neusoft.nmaf.im.constant.UrlConstant;

public class TalkGroupVO extends SelectBaseVO {

    String id;
    String name;
    String notifyStatus;
    /**
     * count starts at 0 because writeToParcel unboxes it with writeInt. If it is set to null,
     * parceling throws NullPointerException.
     */
    Integer count = 0;
    String creatorId;

    public TalkGroupVO() {
        super();
        setTargetType("group");
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TalkGroupVO that = (TalkGroupVO) o;

        // id must be set before equals or hashCode runs, since either one throws
        // NullPointerException on a null id.
        return id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String getAvatarUrl() {
        return UrlConstant.getGroupAvatarUrl(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(count);
        dest.writeString(creatorId);
    }

    protected TalkGroupVO(Parcel in) {
        super(in);
        // The parcel path does not go through the no-arg constructor, so the target type has to be
        // set again here.
        setTargetType("group");
        this.count = in.readInt();
        this.creatorId = in.readString();
    }

    public static final Parcelable.Creator<TalkGroupVO> CREATOR = new Parcelable.Creator<TalkGroupVO>() {
        @Override
        public TalkGroupVO createFromParcel(Parcel source) {
            return new TalkGroupVO(source);
        }

        @Override
        public TalkGroupVO[] newArray(int size) {
            return new TalkGroupVO[size];
        }
    };

    /**
     * The target id is the id field. setTargetId therefore changes equality and the hash code, so
     * it must not be called while the object is in a hash set or is a map key.
     */
    @Override
    public String getTargetId() {
        return this.id;
    }

    @Override
    public void setTargetId(String targetId) {
        this.id = targetId;
    }

    @Override
    public String getTargetName() {
        return this.name;
    }

    @Override
    public void setTargetName(String targetName) {
        this.name = targetName;
    }

    public String getNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(String notifyStatus) {
        this.notifyStatus = notifyStatus;
    }
}
