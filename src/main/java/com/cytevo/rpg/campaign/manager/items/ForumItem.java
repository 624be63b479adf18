/*
 * Holds one forum entry's title, text, ids, visibility, owner and color, and presents it as a
 * Section of type ITEM.
 */
package com.cytevo.rpg.campaign.manager.items;

public class ForumItem implements Section {
    public int commentNum = 0;
    public boolean hasText = false;
    /**
     * Set only by the int constructor; the no-argument constructor leaves it 0, so such entries
     * report section position 0.
     */
    private int section;
    public String title;
    public String subtitle;
    public String text;
    public String objectId;
    public String visibility;
    public String owner;
    public int color;

    public ForumItem() {

    }

    public ForumItem(int s) {
        section = s;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    @Override
    public int type() {
        return Section.ITEM;
    }
}
