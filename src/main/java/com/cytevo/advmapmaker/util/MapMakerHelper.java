/*
 * Reads and writes two big-endian binary blobs: a versioned level table and a list of labels.
 * getLevelList and setLevelList share one layout: a version int, a length-prefixed UTF-8 group
 * name, a level count, then per level three ints and a length-prefixed name, followed by any
 * trailing bytes. setLevelList decodes that layout, swaps in new names by position and re-encodes
 * it. getLabelList and setLabelList are inverse codecs for a count followed by four
 * length-prefixed strings per label, and readBytes checks every length taken from the data.
 */
package com.cytevo.advmapmaker.util;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MapMakerHelper {
  /**
   * Highest level-data version the parsers accept; anything larger makes them return null.
   */
  public static final int TOOL_VERSION = 18;
  public static final String TOOL_VERSION_NAME = "1.0.4";

  /**
   * Orders labels by id parsed as a decimal integer, so "9" sorts before "10"; an id that is null
   * or not numeric throws NumberFormatException.
   */
  public static class LabelListComparator implements Comparator<MapMakerLabelItem> {
    @Override
    public int compare(MapMakerLabelItem a, MapMakerLabelItem b) {
      int id_a = Integer.parseInt(a.id);
      int id_b = Integer.parseInt(b.id);

      return Integer.compare(id_a, id_b);
    }
  }

  /**
   * Validates a length read from the data before allocating, so a negative or oversized value,
   * such as 100 with 20 bytes left, throws BufferUnderflowException instead of creating a huge
   * array.
   */
  private static byte[] readBytes(ByteBuffer buffer, int size) {
    if (size < 0 || size > buffer.remaining()) {
      throw new BufferUnderflowException();
    }
    byte[] bytes = new byte[size];
    buffer.get(bytes);
    return bytes;
  }

  public static ArrayList<String> getLevelList(byte[] levels) {
    // A new map has no level data yet, so it has no level names.
    if (levels == null || levels.length == 0)
      return new ArrayList<>();
    // 1. the tool version, same as file version
    ByteBuffer byteBuffer = ByteBuffer.wrap(levels);
    // ByteBuffer defaults to big-endian, so the four bytes 00 00 00 12 read as version 18.
    int fileVersion = byteBuffer.getInt();

    // no need to do stuff with old file
    if (fileVersion < TOOL_VERSION) {
      // mustConvertIt is true for every version below VERSION_LATEST (18), so any older file
      // yields null, which callers can tell apart from the empty list for a new map.
      if (Utils.getInstance().mustConvertIt(fileVersion)) {
        return null;
      }
    }
    // do not support higher file version
    if (fileVersion > TOOL_VERSION) {
      return null;
    }

    // skip the group name
    int sz = byteBuffer.getInt();
    // The group name bytes are read only to advance past them.
    byte[] temp = readBytes(byteBuffer, sz);

    ArrayList<String> res = new ArrayList<>();
    // Each level record is id, tile_w and tile_h as ints, then a name length and its UTF-8 bytes;
    // bytes after the last record are ignored here.
    int levels_cnt = byteBuffer.getInt();

    for(int l=0;l<levels_cnt;l++) {
      // skip id, tile_w, tile_h
      byteBuffer.getInt();
      byteBuffer.getInt();
      byteBuffer.getInt();
      sz = byteBuffer.getInt();
      temp = readBytes(byteBuffer, sz);
      String name = new String(temp, StandardCharsets.UTF_8);
      res.add(name);
    }

    return res;
  }

  /**
   * Truncated data or a bad length makes a read throw BufferUnderflowException; a field stored
   * with length zero is left unassigned on the new item.
   */
  public static ArrayList<MapMakerLabelItem> getLabelList(byte[] labels) {
    ArrayList<MapMakerLabelItem> res = new ArrayList<>();

    if (labels == null || labels.length == 0)
      return res;

    ByteBuffer entries = ByteBuffer.wrap(labels);
    int itemsCnt = entries.getInt();

    for (int idx = 0; idx < itemsCnt; idx++) {
      MapMakerLabelItem item = new MapMakerLabelItem();
      int size = entries.getInt();
      if (size != 0) {
        byte[] temp = readBytes(entries, size);
        item.id = new String(temp, StandardCharsets.UTF_8);
      }
      size = entries.getInt();
      if (size != 0) {
        byte[] temp = readBytes(entries, size);
        item.title = new String(temp, StandardCharsets.UTF_8);
      }
      size = entries.getInt();
      if (size != 0) {
        byte[] temp = readBytes(entries, size);
        item.partyDesc = new String(temp, StandardCharsets.UTF_8);
      }
      size = entries.getInt();
      if (size != 0) {
        byte[] temp = readBytes(entries, size);
        item.masterDesc = new String(temp, StandardCharsets.UTF_8);
      }
      res.add(item);

    }

    // Sorting parses every id, so the result comes back in ascending numeric id order whatever
    // order the items were stored in.
    Collections.sort(res, new MapMakerHelper.LabelListComparator());

    return res;
  }

  /**
   * Replaces level names by position, so namesLst needs at least as many entries as stored levels,
   * or get throws IndexOutOfBoundsException; ids, tile sizes and trailing data are kept as they
   * were.
   */
  public static byte[] setLevelList(byte[] data, ArrayList<String> namesLst) {
    // A new map has no level data yet, so there is nothing to rename.
    if (data == null || data.length == 0)
      return data;
    // 1. the tool version, same as file version
    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
    int fileVersion = byteBuffer.getInt();

    // no need to do stuff with old file
    if (fileVersion < MapMakerHelper.TOOL_VERSION) {
      if (Utils.getInstance().mustConvertIt(fileVersion)) {
        return null;
      }
    }
    // do not support higher file version
    if (fileVersion > MapMakerHelper.TOOL_VERSION) {
      return null;
    }
    int sz = byteBuffer.getInt();
    byte[] temp = readBytes(byteBuffer, sz);
    String groupName = new String(temp, StandardCharsets.UTF_8);

    int levels_cnt = byteBuffer.getInt();
    int sz_total = 0;

    ArrayList<MapMakerDungeonLevel> oldValues = new ArrayList<>();
    for(int l=0;l<levels_cnt;l++) {
      MapMakerDungeonLevel dn = new MapMakerDungeonLevel();
      dn.id = byteBuffer.getInt();
      dn.tile_w = byteBuffer.getInt();
      dn.tile_h = byteBuffer.getInt();
      sz = byteBuffer.getInt();
      temp = readBytes(byteBuffer, sz);
      // The stored name bytes were read only to skip them; the name at the same index in namesLst
      // takes their place.
      dn.name = namesLst.get(l);
      oldValues.add(dn);

    }
    // Everything after the level table is copied verbatim so the rest of the map survives the
    // rewrite.
    byte[] lastBlogs = null;
    int remaining = byteBuffer.remaining();
    if (remaining != 0) {
      lastBlogs = new byte[remaining];
      byteBuffer.get(lastBlogs);
    }

    byte[] groupByte = groupName.getBytes(StandardCharsets.UTF_8);

    // version, group name length, group name, levels count
    sz_total += (4 + 4 + groupByte.length + 4);
    for(MapMakerDungeonLevel obj: oldValues) {
      sz_total += 4 + 4 + 4;
      sz_total += 4;
      byte[] byteLevelName = obj.name.getBytes(StandardCharsets.UTF_8);
      sz_total += byteLevelName.length;
    }

    if (lastBlogs != null)
      sz_total += lastBlogs.length;

    // The buffer is sized exactly; if the count above disagreed with what is written below, a put
    // would throw BufferOverflowException.
    byteBuffer = ByteBuffer.allocate(sz_total);

    byteBuffer.putInt(fileVersion);
    byteBuffer.putInt(groupByte.length);
    byteBuffer.put(groupByte);

    levels_cnt = oldValues.size();
    byteBuffer.putInt(levels_cnt);

    for(MapMakerDungeonLevel obj: oldValues) {
      byteBuffer.putInt(obj.id);
      byteBuffer.putInt(obj.tile_w);
      byteBuffer.putInt(obj.tile_h);
      byte[] byteLevelName = obj.name.getBytes(StandardCharsets.UTF_8);
      byteBuffer.putInt(byteLevelName.length);
      byteBuffer.put(byteLevelName);
    }
    if (lastBlogs != null)
      byteBuffer.put(lastBlogs);

    // The backing array is exactly sz_total long, so it holds only the encoded data.
    return byteBuffer.array();
  }

  /**
   * Makes two passes, one to count bytes and one to write, so the allocation is exact. A null
   * field is written as length 0, which getLabelList reads back as unassigned, and an empty string
   * encodes the same way. Example: one item with id "7" and all else null gives 4 + (4+1) + 4 + 4
   * + 4 = 21 bytes.
   */
  public static byte[] setLabelList(ArrayList<MapMakerLabelItem> items) {
    int size = 4;
    /*
   * count: int, then per item:
   * id: int length + utf-8 or int(0)
   * title: int length + utf-8 or int(0)
   * party: int length + utf-8 or int(0)
   * master: int length + utf-8 or int(0)
   * */
    for (MapMakerLabelItem item: items) {
      size += 4;
      if (item.id != null) {
        byte[] tmp = item.id.getBytes(StandardCharsets.UTF_8);
        size += tmp.length;
      }
      size += 4;
      if (item.title != null) {
        byte[] tmp = item.title.getBytes(StandardCharsets.UTF_8);
        size += tmp.length;
      }
      size += 4;
      if (item.partyDesc != null) {
        byte[] tmp = item.partyDesc.getBytes(StandardCharsets.UTF_8);
        size += tmp.length;
      }
      size += 4;
      if (item.masterDesc != null) {
        byte[] tmp = item.masterDesc.getBytes(StandardCharsets.UTF_8);
        size += tmp.length;
      }

    }
    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
    byteBuffer.putInt(items.size());
    for (MapMakerLabelItem item: items) {
      if (item.id != null) {
        byte[] b = item.id.getBytes(StandardCharsets.UTF_8);
        byteBuffer.putInt(b.length);
        byteBuffer.put(b);
      } else
        byteBuffer.putInt(0);
      if (item.title != null) {
        byte[] b = item.title.getBytes(StandardCharsets.UTF_8);
        byteBuffer.putInt(b.length);
        byteBuffer.put(b);
      } else
        byteBuffer.putInt(0);
      if (item.partyDesc != null) {
        byte[] b = item.partyDesc.getBytes(StandardCharsets.UTF_8);
        byteBuffer.putInt(b.length);
        byteBuffer.put(b);
      } else
        byteBuffer.putInt(0);
      if (item.masterDesc != null) {
        byte[] b = item.masterDesc.getBytes(StandardCharsets.UTF_8);
        byteBuffer.putInt(b.length);
        byteBuffer.put(b);
      } else
        byteBuffer.putInt(0);
    }

    return byteBuffer.array();
  }

}
