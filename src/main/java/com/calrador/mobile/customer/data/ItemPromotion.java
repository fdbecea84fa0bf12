/*
 * Holds one news item as public fields copied unchanged from the constructor. createdDate and
 * createdDateStr sit side by side and nothing here converts one into the other, so the caller must
 * supply both.
 */
package com.calrador.mobile.customer.data;

/**
 * A news item / deal (news/list); createdDateStr is the date as shown.
 */
public class ItemPromotion {
    public Integer newsId;
    public String newsTitle;
    public String newsContent;
    public Integer newsStatus;
    public String statusStr;
    public String createdDate;
    public String publishedDate;
    public String newsPhoto;
    public String createdDateStr;

    public ItemPromotion(Integer newsId, String newsTitle, String newsContent, Integer newsStatus, String statusStr,
                         String createdDate, String publishedDate, String newsPhoto, String createdDateStr) {
        this.newsId = newsId;
        this.newsTitle = newsTitle;
        this.newsContent = newsContent;
        this.newsStatus = newsStatus;
        this.statusStr = statusStr;
        this.createdDate = createdDate;
        this.publishedDate = publishedDate;
        this.newsPhoto = newsPhoto;
        this.createdDateStr = createdDateStr;
    }
}
