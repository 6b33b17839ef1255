package com.neusoft.snap.vo;

/**
 * A friend request of the IM server (friend/obtain/reqs). Time is epoch milliseconds as a
 * string; confirm is "1" when accepted and "0" while waiting. The natural order is newest first,
 * so the last row is the paging cursor.
 */
public class FriendRequestVO implements Comparable<FriendRequestVO> {
    private String confirm;
    private String friendId;
    private String friendName;
    private String msg;
    private String time;

    public String getConfirm() {
        return confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public int compareTo(FriendRequestVO another) {
        return Long.compare(toLong(another.time), toLong(time));
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
