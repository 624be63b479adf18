package com.cytevo.rpg.campaign.manager.items;

/**
 * Header row: only name and section are set, and type() reports Section.HEADER rather than ITEM.
 */
public class HeaderItem extends Item implements Section {

    private int section;

    /**
     * Constructor
     *
     * @param sectionPosition - position of section in adapter
     * @param name            - name of header
     */
    public HeaderItem(int sectionPosition, String name) {
        this.name = name;
        section = sectionPosition;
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
