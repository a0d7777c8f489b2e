/*
 * Holds one feed comment, the commenter's name and text, exposed through getters only.
 */
package com.torvevel.lyprint.ui.community.bean;

/**
 * 动态评论
 */
public class CommentBean {
    private String commentUserName;
    private String content;

    public String getCommentUserName() {
        return commentUserName;
    }

    public String getContent() {
        return content;
    }
}
