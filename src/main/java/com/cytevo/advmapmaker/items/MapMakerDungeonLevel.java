/*
 * Plain holder for a level's name, numeric id and tile dimensions.
 */
package com.cytevo.advmapmaker.items;

public class MapMakerDungeonLevel {
    public String name;
    public int id;
    public int tile_w;
    public int tile_h;
}
