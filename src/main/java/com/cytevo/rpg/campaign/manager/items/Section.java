/*
 * Marks list entries with a section position and a type code: HEADER, ITEM or CUSTOM_HEADER.
 */
package com.cytevo.rpg.campaign.manager.items;

public interface Section {

    int HEADER = 0;
    int ITEM = 1;
    int CUSTOM_HEADER = 2;

    int sectionPosition();
    int type();
}
