/*
 * Plain holder for a label's id, title and two descriptions; copy overwrites all four fields from
 * another item.
 */
package com.cytevo.advmapmaker.items;

public class MapMakerLabelItem {
    public String id;
    public String title;
    public String partyDesc;
    public String masterDesc;

    public void copy(final MapMakerLabelItem item) {
        id = item.id;
        title = item.title;
        partyDesc = item.partyDesc;
        masterDesc = item.masterDesc;
    }
}
