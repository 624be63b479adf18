package com.cytevo.rpg.campaign.manager.items;

/**
 * Header row of the forum lists: always reports Section.HEADER. Only player forum headers carry
 * the owner's objectId.
 */
public class ForumHeaderItem implements Section {

    private int section;
    public String name;
    public String objectId;

    public ForumHeaderItem(int section) {
        this.section = section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    @Override
    public int type() {
        return Section.HEADER;
    }
}
