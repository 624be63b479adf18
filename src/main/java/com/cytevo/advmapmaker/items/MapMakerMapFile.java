/*
 * Holds one map's metadata and binary payloads and converts them to and from a single big-endian,
 * length-prefixed byte array. create parses bytes through retrieveInfo, createMapMakerFile starts
 * an empty map with a fresh UUID, and createFromOldSystem converts an older layout. The
 * updateMapInfo and other update methods replace payloads, and the prepareSaveFileData variants
 * serialize everything back in the same field order that retrieveInfo reads. Server state (rating,
 * downloads, and whether a newer or older version exists) is filled in by setUpdate or
 * setUpdateCheck and read through the flag getters. When set, fileName is "map_" followed by
 * uniqueId.
 */
package com.cytevo.advmapmaker.items;

import android.content.Context;

import com.cytevo.advmapmaker.util.MapMakerHelper;
import com.parse.ParseUser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MapMakerMapFile {
    /**
     * Rating, download count and the three flags below are filled only by setUpdate or
     * setUpdateCheck; until then they keep these defaults and gotUpdate stays false.
     */
    private float rating = 0f;
    private long dlNumber = 0;
    private boolean canUpdate = false;
    private boolean canSendUpdate = false;
    private boolean gotUpdate = false;

    private String fileName;
    private String uniqueId;
    private String name;
    private String shortDesc;
    private String longDesc;
    private String author;
    private String parseObjectId;
    private String parseOwnerObjectId;
    private String language;
    private String editorVersion;
    private byte[] data;
    private byte[] labelData;
    private byte[] hiddenData;
    private byte[] tokenData;
    /**
     * New maps start at version 1; retrieveInfo replaces it with the stored value, and
     * progressUpdate raises it by one when the owner is logged in.
     */
    private int mapVersion = 1;
    private int editorNumVersion;

    /**
     * Instances come only from the static factories, so each one starts either parsed from bytes
     * or with a generated uniqueId.
     */
    private MapMakerMapFile() {
    }

    /**
     * Returns null rather than throwing when the bytes cannot be parsed, so callers must check the
     * result.
     */
    static public MapMakerMapFile create(final byte[] data) {
        final MapMakerMapFile result = new MapMakerMapFile();
        if (result.retrieveInfo(data)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Reads fields in the exact order prepareSaveFileData writes them. Each string is a 4-byte
     * big-endian length followed by that many UTF-8 bytes, and a length of 0 leaves the field
     * null; for example, a name of "Ab" is stored as 00 00 00 02 41 62. A short buffer or a
     * negative length raises an exception, which is caught and reported as false, leaving the
     * object partly filled.
     */
    private boolean retrieveInfo(final byte[] data) {
        try {
            // ByteBuffer.wrap reads big-endian by default, which matches what ByteBuffer.allocate
            // uses when writing.
            ByteBuffer converted = ByteBuffer.wrap(data);
            int length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                name = new String(tmp, StandardCharsets.UTF_8);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                shortDesc = new String(tmp, StandardCharsets.UTF_8);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                parseOwnerObjectId = new String(tmp, StandardCharsets.UTF_8);
            }
            // mapVersion is a bare int with no length prefix, as is editorNumVersion further down.
            mapVersion = converted.getInt();
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                author = new String(tmp, StandardCharsets.UTF_8);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                language = new String(tmp, StandardCharsets.UTF_8);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                editorVersion = new String(tmp, StandardCharsets.UTF_8);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                uniqueId = new String(tmp, StandardCharsets.UTF_8);
                // fileName is set only when a uniqueId is present; a file stored without one keeps
                // a null fileName.
                setFileName("map_" + uniqueId);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                parseObjectId = new String(tmp, StandardCharsets.UTF_8);
            }
            editorNumVersion = converted.getInt();
            // Payloads differ from strings here: a zero length gives an empty array rather than
            // null, so data, labelData and hiddenData are non-null after a successful parse.
            length = converted.getInt();
            this.data = new byte[length];
            if (length != 0) {
                converted.get(this.data);
            }
            length = converted.getInt();
            this.labelData = new byte[length];
            if (length != 0) {
                converted.get(this.labelData);
            }
            length = converted.getInt();
            this.hiddenData = new byte[length];
            if (length != 0) {
                converted.get(this.hiddenData);
            }
            length = converted.getInt();
            if (length != 0) {
                byte[] tmp = new byte[length];
                converted.get(tmp);
                longDesc = new String(tmp, StandardCharsets.UTF_8);
            }
            // The token section comes last and is optional, so files written without it still
            // load; tokenData then stays null.
            if (converted.hasRemaining()) {
                length = converted.getInt();
                this.tokenData = new byte[length];
                if (length != 0) {
                    converted.get(this.tokenData);
                }
            }
            return true;
        } catch (final Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts a blank map in which only uniqueId and fileName are set, the payloads stay null and
     * mapVersion is 1.
     */
    static public MapMakerMapFile createMapMakerFile() {
        MapMakerMapFile result = new MapMakerMapFile();
        result.uniqueId = result.generateUniqueId();
        result.setFileName("map_" + result.uniqueId);

        return result;
    }

    /**
     * Converts the older layout: it skips one leading int, reads a length-prefixed UTF-8 name,
     * builds label items from moduleInfo, fills in default info and stores the given payloads
     * under a new uniqueId. Parsing here is not inside a try, so malformed data throws to the
     * caller.
     */
    static public MapMakerMapFile createFromOldSystem(final Context context, final byte[] data, final byte[] hiddenData, final List<String> moduleInfo) {
        MapMakerMapFile result = new MapMakerMapFile();

        ByteBuffer converted = ByteBuffer.wrap(data);
        converted.getInt();
        int len = converted.getInt();
        byte[] tmp = new byte[len];
        converted.get(tmp);
        result.name = new String(tmp, StandardCharsets.UTF_8);

        if (moduleInfo != null && !moduleInfo.isEmpty()) {
            final ArrayList<MapMakerLabelItem> labelItems = new ArrayList<>();
            for (final String item : moduleInfo) {
                final MapMakerLabelItem labelItem = new MapMakerLabelItem();
                if (item.isEmpty()) {
                    continue;
                }
                // Entries split on the literal text |SEP|, escaped because split takes a regex.
                // "L1|SEP|Hall" gives id "L1" and partyDesc "Hall", while "L1" alone gives
                // partyDesc "". Only id and partyDesc are set; title and masterDesc stay null.
                String[] split = item.split("\\|SEP\\|");
                labelItem.id = split[0];
                if (split.length == 1 || split[1] == null) {
                    labelItem.partyDesc = "";
                } else {
                    labelItem.partyDesc = split[1];
                }
                labelItems.add(labelItem);
            }

            result.updateLabels(labelItems);
        }

        // Empty short and long descriptions and "en" are filled in; updateMapInfo ignores the null
        // author, so author stays null.
        result.updateMapInfo(result.name, "", "", null, "en");

        result.generateUniqueId();
        result.updateMapInfo(data, hiddenData);
        // changeFileName assigns the uniqueId, and the matching fileName, that this map is saved
        // under.
        result.changeFileName();

        return result;
    }

    /**
     * Stores the given payloads on this object, then serializes them with the current text fields.
     * Here hidden comes before label in the parameters, unlike the eleven-argument overload, and
     * the call swaps them back into that overload's order. Unlike the no-argument variant, it
     * leaves the editorVersion and editorNumVersion fields untouched.
     */
    public byte[] prepareSaveFileData(final byte[] data, final byte[] hiddenData, final byte[] labelData, final byte[] tokenData) {
        updateMapInfo(data, hiddenData, labelData, tokenData);

        return prepareSaveFileData(data, labelData, hiddenData, tokenData,
                name,
                shortDesc,
                longDesc,
                author,
                uniqueId,
                parseObjectId,
                language);
    }

    /**
     * Serializes in two passes over the same field order: first it adds up the exact byte count,
     * then it allocates that size and writes. Any field added to one pass must be added to the
     * other, or a put overflows and null is returned. Null strings and arrays are written as
     * length 0; with everything null the size is fifteen 4-byte ints plus the five version bytes,
     * 65 in all. parseOwnerObjectId and mapVersion come from this object's fields, not the
     * arguments, and the editor version is always "1.0.4" and 18.
     */
    public byte[] prepareSaveFileData(final byte[] data, final byte[] labelData, final byte[] hiddenData, final byte[] tokenData, final String name, final String shortDesc, final String longDesc, final String author, final String uniqueId, final String parseObjectId, final String language) {
        try {
            int size = 0;
            if (name != null) {
                final byte[] tmp = name.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            if (shortDesc != null) {
                final byte[] tmp = shortDesc.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            if (parseOwnerObjectId != null) {
                final byte[] tmp = parseOwnerObjectId.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            // Slot for the mapVersion int.
            size += Integer.BYTES;
            if (author != null) {
                final byte[] tmp = author.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            if (language != null) {
                final byte[] tmp = language.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            final String version = "1.0.4";
            final byte[] tmpVersion = version.getBytes(StandardCharsets.UTF_8);
            size += Integer.BYTES + tmpVersion.length;
            if (uniqueId != null) {
                final byte[] tmp = uniqueId.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            if (parseObjectId != null) {
                final byte[] tmp = parseObjectId.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            // Slot for the editor number int.
            size += Integer.BYTES;
            if (data != null) {
                size += Integer.BYTES + data.length;
            } else {
                size += Integer.BYTES;
            }
            if (labelData != null) {
                size += Integer.BYTES + labelData.length;
            } else {
                size += Integer.BYTES;
            }
            if (hiddenData != null) {
                size += Integer.BYTES + hiddenData.length;
            } else {
                size += Integer.BYTES;
            }
            if (longDesc != null) {
                final byte[] tmp = longDesc.getBytes(StandardCharsets.UTF_8);
                size += Integer.BYTES + tmp.length;
            } else {
                size += Integer.BYTES;
            }
            if (tokenData != null) {
                size += Integer.BYTES + tokenData.length;
            } else {
                size += Integer.BYTES;
            }
            ByteBuffer converted = ByteBuffer.allocate(size);
            if (name != null) {
                final byte[] tmp = name.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            if (shortDesc != null) {
                final byte[] tmp = shortDesc.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            if (parseOwnerObjectId != null) {
                final byte[] tmp = parseOwnerObjectId.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            converted.putInt(mapVersion);
            if (author != null) {
                final byte[] tmp = author.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            if (language != null) {
                final byte[] tmp = language.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            converted.putInt(tmpVersion.length);
            converted.put(tmpVersion);
            if (uniqueId != null) {
                final byte[] tmp = uniqueId.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            if (parseObjectId != null) {
                final byte[] tmp = parseObjectId.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            converted.putInt(18); // THIS IS HARDCODED VERSION OF MAP MAKER
            if (data != null) {
                converted.putInt(data.length);
                converted.put(data);
            } else {
                converted.putInt(0);
            }
            if (labelData != null) {
                converted.putInt(labelData.length);
                converted.put(labelData);
            } else {
                converted.putInt(0);
            }
            if (hiddenData != null) {
                converted.putInt(hiddenData.length);
                converted.put(hiddenData);
            } else {
                converted.putInt(0);
            }
            if (longDesc != null) {
                final byte[] tmp = longDesc.getBytes(StandardCharsets.UTF_8);
                converted.putInt(tmp.length);
                converted.put(tmp);
            } else {
                converted.putInt(0);
            }
            if (tokenData != null) {
                converted.putInt(tokenData.length);
                converted.put(tokenData);
            } else {
                converted.putInt(0);
            }

            // array() returns the whole backing array, which the first pass sized to exactly the
            // bytes written.
            return converted.array();
        } catch (final Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Null arguments leave the current value unchanged, so no field can be cleared to null here;
     * pass "" to blank one. An empty string is saved with length 0 and so reads back as null.
     */
    public void updateMapInfo(final String name, final String shortDesc, final String longDesc, final String author, final String language) {
        if (name != null) {
            this.name = name;
        }
        if (shortDesc != null) {
            this.shortDesc = shortDesc;
        }
        if (longDesc != null) {
            this.longDesc = longDesc;
        }
        if (author != null) {
            this.author = author;
        }
        if (language != null) {
            this.language = language;
        }
    }

    /**
     * Replaces only the map and hidden payloads; labelData and tokenData are kept.
     */
    public void updateMapInfo(final byte[] data, final byte[] hiddenData) {
        this.data = data;
        this.hiddenData = hiddenData;
    }

    public void updateMapInfo(final byte[] data, final byte[] hiddenData, final byte[] labelData, final byte[] tokenData) {
        this.data = data;
        this.hiddenData = hiddenData;
        this.labelData = labelData;
        this.tokenData = tokenData;
    }

    /**
     * Replaces the hidden and token payloads while keeping the map data and labels.
     */
    public void updateMapInfoToken(final byte[] hiddenData, final byte[] tokenData) {
        this.hiddenData = hiddenData;
        this.tokenData = tokenData;
    }

    /**
     * Replaces data with the array MapMakerHelper.setLevelList builds from the current data and
     * the new names; getLevelNames reads them back through the same helper.
     */
    public void updateLevelNames(final ArrayList<String> names) {
        data = MapMakerHelper.setLevelList(data, names);
    }

    /**
     * labelData is rebuilt only from the given list, since the current labelData is not passed in,
     * so the list must hold every label to be kept.
     */
    public void updateLabels(final ArrayList<MapMakerLabelItem> labels) {
        labelData = MapMakerHelper.setLabelList(labels);
    }

    /**
     * Raises mapVersion by one only when a Parse user is logged in and its objectId equals
     * parseOwnerObjectId. For example, with owner and user both "abc", version 3 becomes 4, while
     * a file with no owner or a different user stays at 3.
     */
    public void progressUpdate() {
        if (parseOwnerObjectId != null && ParseUser.getCurrentUser() != null && parseOwnerObjectId.equals(ParseUser.getCurrentUser().getObjectId())) {
            mapVersion++;
        }
    }

    /**
     * Sets the editor fields to the same values the serializer writes, so this object matches the
     * bytes it returns.
     */
    public byte[] prepareSaveFileData() {
        this.editorVersion = "1.0.4";
        this.editorNumVersion = 18; // THIS IS HARD CODED VERSION OF MAP MAKER
        return prepareSaveFileData(data, labelData, hiddenData, tokenData, name, shortDesc, longDesc, author, uniqueId, parseObjectId, language);
    }

    /**
     * Builds upload bytes without touching the stored payloads: hiddenData is replaced by an
     * 8-byte zero-filled array, and tokenData by null, which is written as length 0.
     */
    public byte[] prepareSaveFileUploadData() {
        this.editorVersion = "1.0.4";
        this.editorNumVersion = 18; // THIS IS HARD CODED VERSION OF MAP MAKER
        final byte[] hiddenData = new byte[8];
        return prepareSaveFileData(data, labelData, hiddenData, null, name, shortDesc, longDesc, author, uniqueId, parseObjectId, language);
    }

    private String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Each call draws a new random UUID, so the map gets a new identity and file name while
     * parseObjectId and the other fields stay as they are.
     */
    public void changeFileName() {
        this.uniqueId = generateUniqueId();
        this.setFileName("map_" + this.uniqueId);
    }

    public void setParseObjectId(final String parseObjectId) {
        this.parseObjectId = parseObjectId;
    }

    public void setParseOwnerObjectId(final String parseOwnerObjectId) {
        this.parseOwnerObjectId = parseOwnerObjectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public String getAuthor() {
        return author;
    }

    public String getLanguage() {
        return language;
    }

    public String getParseObjectId() {
        return parseObjectId;
    }

    public String getParseOwnerObjectId() {
        return parseOwnerObjectId;
    }

    public String getEditorVersion() {
        return editorVersion;
    }

    public int getMapVersion() {
        return mapVersion;
    }

    public int getEditorNumVersion() {
        return editorNumVersion;
    }

    public float getRating() {
        return rating;
    }

    public long getDownloads() {
        return dlNumber;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getHiddenData() {
        return hiddenData;
    }

    public byte[] getTokenData() {
        return tokenData;
    }

    public byte[] getLabelData() {
        return labelData;
    }

    public boolean gotUpdate() { return gotUpdate; }

    public boolean isUpdateAvailable() {
        return canUpdate;
    }

    public boolean canSendUpdate() {
        return canSendUpdate;
    }

    /**
     * Records server info for this map. canUpdate is true when the server version is newer;
     * canSendUpdate is true when the local version is newer and objectId matches both the file's
     * owner and the logged-in user. For example, local 5 and server 4 with all ids equal gives
     * canSendUpdate true and canUpdate false, while equal versions make both false. objectId must
     * be non-null whenever the local version is higher, since equals is called on it.
     */
    public void setUpdate(final double average, final long downloads, final int versionInt, final String objectId) {
        rating = (float)average;
        dlNumber = downloads;
        canUpdate = mapVersion < versionInt;
        canSendUpdate = mapVersion > versionInt && objectId.equals(getParseOwnerObjectId()) && ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getObjectId().equals(objectId));
        this.gotUpdate = true;
    }

    /**
     * Uses the same flag logic as setUpdate but leaves rating and downloads unchanged.
     */
    public void setUpdateCheck(final int versionInt, final String objectId) {
        canUpdate = mapVersion < versionInt;
        canSendUpdate = mapVersion > versionInt && objectId.equals(getParseOwnerObjectId()) && ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getObjectId().equals(objectId));
        this.gotUpdate = true;
    }

    /**
     * Compares versions only and, unlike setUpdateCheck, changes no flags.
     */
    public boolean checkUpdate(final int versionInt) {
        return mapVersion < versionInt;
    }

    public ArrayList<String> getLevelNames() {
        return MapMakerHelper.getLevelList(data);
    }

    public ArrayList<MapMakerLabelItem> getLabelList() {
        return MapMakerHelper.getLabelList(labelData);
    }
}
