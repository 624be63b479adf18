/*
 * Regular row of a sectioned list with type 1, which matches Section.ITEM. One constructor fills
 * message, id, price and the clickable flag; the other fills colour, id and role. Fields that the
 * chosen constructor skips keep their defaults: null, zero, or clickable true. The name field is
 * protected so that HeaderItem can set it.
 */
package com.cytevo.framework.items;

public class Item implements Section {
    private int section;

    private String id = null;
    /**
     * Defaults to true, so rows built with the colour constructor or the empty one count as
     * clickable.
     */
    private boolean clickable = true;

    private String msg;
    private String price;
    protected String name;
    private int color;
    private String role;

    public Item (){ }

    public Item(int section, String name, String msg, String id, String price, boolean clickable) {
        this.section = section;
        this.name = name;
        this.msg = msg;
        this.id = id;
        this.price = price;
        this.clickable = clickable;
    }

    public Item(int section, String name, int color, String id, String role) {
        this.section = section;
        this.name = name;
        this.color = color;
        this.id = id;
        this.role = role;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    public String getMsg() {
        return msg;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public int type() {
        return 1;
    }
}
