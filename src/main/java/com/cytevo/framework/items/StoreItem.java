/*
 * Plain data holder for a store entry: name, description, SKU, price text, image id, token amount
 * and purchased flag, all set by the constructor. The type starts as purchase. Type, token amount
 * and purchased can change later through setters; the other fields stay as constructed.
 */
package com.cytevo.framework.items;

public class StoreItem {

    public static final int TYPE_PURCHASE = 0;
    public static final int TYPE_REWARDED = 1;
    public static final int TYPE_PATREON = 2;

    /**
     * The intended values are the TYPE_ constants above, but setType stores any int it is given.
     */
    private int type = TYPE_PURCHASE; // purchase = 0, rewarded = 1, etc
    private String name, desc, price, sku;
    private int imageId, tokenAmount;
    private boolean purchased;

    /**
     * Arguments put sku before price, the reverse of the field declaration order.
     */
    public StoreItem(String name, String desc, String sku, String price, int imageId, int tokenAmount, boolean purchased){
        this.name = name;
        this.desc = desc;
        this.price = price;
        this.sku = sku;
        this.imageId = imageId;
        this.tokenAmount = tokenAmount;
        this.purchased = purchased;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getImageId() {
        return imageId;
    }

    public String getDesc() {
        return desc;
    }

    public void setTokenAmount(int tokenAmount) {
        this.tokenAmount = tokenAmount;
    }

    public int getTokenAmount() {
        return tokenAmount;
    }

    public String getPrice() {
        return price;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public boolean isPurchased() {
        return purchased;
    }
}
