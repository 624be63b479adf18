/*
 * Header row for a sectioned list: it reuses Item's name and reports type 0, which matches
 * Section.HEADER.
 */
package com.cytevo.framework.items;

public class HeaderItem extends Item implements Section {
    private int section;

    public HeaderItem(int section, String name){
        this.name = name;
        this.section = section;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    @Override
    public int type() {
        return 0;
    }
}
