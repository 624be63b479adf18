/*
 * Holds a role's object id and name in two public fields.
 */
package com.cytevo.rpg.campaign.manager.items;

public class RoleItem {

    public String objectID;
    public String name;
}
