/*
 * Holds a name with two flags, read and write.
 */
package com.cytevo.rpg.campaign.manager.items;

public class VisibilityItem {

    public String name;
    public boolean read;
    public boolean write;
}
