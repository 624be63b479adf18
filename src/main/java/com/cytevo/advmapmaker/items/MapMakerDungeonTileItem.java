/*
 * Plain holder for a tile's resource id, optional string id and JSON details.
 */
package com.cytevo.advmapmaker.items;

import com.google.gson.JsonObject;

public class MapMakerDungeonTileItem {
    public int resourceId;
    public int stringId = -1;
    public JsonObject details = null;
}
