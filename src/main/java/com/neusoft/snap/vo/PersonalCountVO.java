/*
 * Holds a user's follower, group, feed and friend counts as strings, with one getter and setter
 * per field and no other logic. Unset counts read as null, and any arithmetic needs parsing first.
 */
package com.neusoft.snap.vo;

public class PersonalCountVO {
    private String followersAmount;
    private String groupAmount;
    private String feedAmount;
    private String friendsAmount;

    public String getFeedAmount() {
        return feedAmount;
    }

    public void setFeedAmount(String feedAmount) {
        this.feedAmount = feedAmount;
    }

    public String getFollowersAmount() {
        return followersAmount;
    }

    public void setFollowersAmount(String followersAmount) {
        this.followersAmount = followersAmount;
    }

    public String getFriendsAmount() {
        return friendsAmount;
    }

    public void setFriendsAmount(String friendsAmount) {
        this.friendsAmount = friendsAmount;
    }

    public String getGroupAmount() {
        return groupAmount;
    }

    public void setGroupAmount(String groupAmount) {
        this.groupAmount = groupAmount;
    }
}
