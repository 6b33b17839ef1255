package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something a member picker can select: a user (ContactsInfoVO) or a chat group (TalkGroupVO).
 * Subclasses map the target id and name onto their own fields. The parcel holds the target
 * type, id and name first; a subclass writes its own fields after them.
 */
public abstract class SelectBaseVO implements Parcelable {

    private String targetType;

    public SelectBaseVO() {
    }

    protected SelectBaseVO(Parcel in) {
        targetType = in.readString();
        setTargetId(in.readString());
        setTargetName(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetType);
        dest.writeString(getTargetId());
        dest.writeString(getTargetName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public abstract String getAvatarUrl();

    public abstract String getTargetId();

    public abstract void setTargetId(String targetId);

    public abstract String getTargetName();

    public abstract void setTargetName(String targetName);
}
