/*
 * Holds a user's statistics as plain fields with getters and setters: five int counters (fans,
 * feeds, follows, likes, prints) and three strings for the service telephone, shop URL and print
 * mileage.
 */
package com.torvevel.lyprint.ui.mine.bean;

public class StatisticsInfoBean {

    /**
     * Counters that are never set read as 0, Java's default for int fields, while the String
     * fields read as null instead.
     */
    private int fansCount;
    private int feedCount;
    private int followCount;
    private int likeCount;
    private int printCount;
    private String serviceTel;
    private String shopUrl;
    // 打印里程
    private String printMileage;

    public String getPrintMileage() {
        return printMileage;
    }

    public void setPrintMileage(String printMileage) {
        this.printMileage = printMileage;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }


    public String getServiceTel() {
        return serviceTel;
    }

    public void setServiceTel(String serviceTel) {
        this.serviceTel = serviceTel;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }
}
