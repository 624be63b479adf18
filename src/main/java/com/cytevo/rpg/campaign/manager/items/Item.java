/*
 * Row model for a sectioned list, reporting type ITEM and its section position. Its two full
 * constructors fill different fields: the one taking a color and role leaves msg and price null,
 * and the one taking a message and price leaves color 0 and role null. HeaderItem extends it and
 * reuses the protected name.
 */
package com.cytevo.rpg.campaign.manager.items;

public class Item implements Section{

    protected String name;
    private String msg;
    /**
     * Stays null when built with the no-argument constructor.
     */
    private String id = null;
    private String role;
    private String price;
    private int section;
    private int color;

    public Item(){

    }

    public Item(int sectionPosition, String title, int color, String id, String role) {
        section = sectionPosition;
        name = title;
        this.color = color;
        this.id = id;
        this.role = role;
    }

    /**
     * Same leading parameter types as the color constructor except the third argument; passing a
     * String there instead of an int selects this overload.
     */
    public Item(int sectionPosition, String title, String message, String id, String price) {
        section = sectionPosition;
        name = title;
        msg = message;
        this.id = id;
        this.price = price;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    public String getMsg(){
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

    @Override
    public int type() {
        return Section.ITEM;
    }
}
