/*
 * Contract for list rows: a section number plus a row type code.
 */
package com.cytevo.framework.items;

public interface Section {

    int HEADER = 0;
    int ITEM = 1;
    int CUSTOM_HEADER = 2;

    int sectionPosition();

    int type();
}
