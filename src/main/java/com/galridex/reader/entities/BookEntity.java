/*
 * Holds one store item as read-only values: the constructor sets every field once, and each getter
 * returns its field unchanged.
 */
package com.galridex.reader.entities;

import org.json.JSONObject;

/**
 * An item of the store: a book, test, video, package or course. Prices are strings, and "0"
 * means free.
 */
public class BookEntity {

    private final String bookId;
    private final String title;
    private final String productType;
    private final String price;
    private final String mrp;
    private final String discount;
    private final String thumbnailUrl;
    /**
     * The item's raw JSON as handed in; getBookJsonObject returns this same object, so any change
     * made through it is seen by every holder of this entity.
     */
    private final JSONObject bookJsonObject;

    /**
     * No argument is checked, so null or empty values are stored and later returned as given.
     */
    public BookEntity(String bookId, String title, String productType, String price, String mrp,
                      String discount, String thumbnailUrl, JSONObject bookJsonObject) {
        this.bookId = bookId;
        this.title = title;
        this.productType = productType;
        this.price = price;
        this.mrp = mrp;
        this.discount = discount;
        this.thumbnailUrl = thumbnailUrl;
        this.bookJsonObject = bookJsonObject;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getMrp() {
        return mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public JSONObject getBookJsonObject() {
        return bookJsonObject;
    }
}
