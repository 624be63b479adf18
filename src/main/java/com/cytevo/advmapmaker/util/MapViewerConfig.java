/*
 * Mutable holder of map viewer settings; every field is public and starts as null, false or zero
 * until a caller sets it.
 */
package com.cytevo.advmapmaker.util;

/**
 * Configuration for the map viewer
 */

public class MapViewerConfig {
  public byte[] hiddenData = null;
  public byte[] tokenData = null;
  public boolean hasFogOfWar = false;
  public boolean useParseFile = false;
  public boolean canWrite = false;
  public boolean isEditMode = false;
  public int startLevel = 0;
  public String fileName = null;
  public String folderName = null;
  public String parseObjId = null;
}
