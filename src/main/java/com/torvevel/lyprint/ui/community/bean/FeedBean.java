/*
 * Holds one community post as parsed from the feed list calls: author, text, labels, picture
 * lists, comments and counters. The like count, like flag, download count and follow state have
 * setters, so they can be changed in place. Identity rests on feedId alone, so collections treat
 * two copies of one post as the same entry.
 */
package com.torvevel.lyprint.ui.community.bean;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 动态。equals 只比较 feedId。
 */
public class FeedBean {
    /**
     * This field is the sole key used by equals and hashCode.
     */
    private String feedId;
    private String userId;
    private String userPic;
    private String userName;
    private String createDate;
    private String content;
    private String htmlUrl;
    // 标签名 -> 标签id
    private Map<String, String> labelMap;
    /**
     * There are two separate picture lists, and each entry holds only a picture URL string.
     */
    private List<FeedPicBean> picDto;
    private List<FeedPicBean> smallPicDto;
    private List<CommentBean> feedCommentDto;
    private int commentNum;
    private int likeNum;
    // 1-已点赞
    private int isLike;
    private int downLoadNum;
    // 0-未关注 1-已关注 2-互相关注
    private int states;
    // 列表中的位置
    private int index;

    public String getFeedId() {
        return feedId;
    }

    /**
     * Changing feedId changes equals and hashCode, so do not change it while the bean sits in a
     * HashSet or is used as a HashMap key.
     */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPic() {
        return userPic;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getContent() {
        return content;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public Map<String, String> getLabelMap() {
        return labelMap;
    }

    public List<FeedPicBean> getPicDto() {
        return picDto;
    }

    public List<FeedPicBean> getSmallPicDto() {
        return smallPicDto;
    }

    public List<CommentBean> getFeedCommentDto() {
        return feedCommentDto;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getIsLike() {
        return isLike;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public int getDownLoadNum() {
        return downLoadNum;
    }

    public void setDownLoadNum(int downLoadNum) {
        this.downLoadNum = downLoadNum;
    }

    public int getStates() {
        return states;
    }

    public void setStates(int states) {
        this.states = states;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The index is set from outside and is not part of equality.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Compares only feedId, so two beans with equal ids but different counts are equal. Two beans
     * that both have a null id are also equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FeedBean && Objects.equals(feedId, ((FeedBean) o).feedId);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 for a null feedId, which keeps the result consistent with
        // equals.
        return Objects.hashCode(feedId);
    }
}
