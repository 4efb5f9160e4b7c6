/*
 * Holds one cart entry as read-only values; ShoppingCartFragment.addItemToCart builds one of these
 * for each item added.
 */
package com.galridex.reader.entities;

import org.json.JSONObject;

/**
 * One item in the shopping cart, as the store handed it over.
 */
public class ShoppingCartOrderEntity {

    private final JSONObject itemJsonObject;
    private final String discount;
    private final String thumbnailUrl;
    private final String title;
    private final String mrp;
    private final String price;
    private final String itemId;
    private final String productType;

    /**
     * The parameter order differs from BookEntity's constructor, with the JSON first and the id
     * near the end. Seven of the eight are Strings, so two swapped arguments still compile and the
     * mistake only shows in the stored values.
     */
    public ShoppingCartOrderEntity(JSONObject itemJsonObject, String discount, String thumbnailUrl, String title,
                                   String mrp, String price, String itemId, String productType) {
        this.itemJsonObject = itemJsonObject;
        this.discount = discount;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.mrp = mrp;
        this.price = price;
        this.itemId = itemId;
        this.productType = productType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
