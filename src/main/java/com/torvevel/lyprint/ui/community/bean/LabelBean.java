/*
 * Holds a feed label's id and name. It can render the name as a hashtag for insertion into post
 * text.
 */
package com.torvevel.lyprint.ui.community.bean;

/**
 * 动态标签。name 为标签名，labelName 为插入正文的形式 "#name#"。
 */
public class LabelBean {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * For example, the name "travel" gives "#travel#"; a null name gives "#null#".
     */
    public String getLabelName() {
        return "#" + name + "#";
    }
}
