/*
 * Declares one callback that supplies the current list of label items.
 */
package com.cytevo.advmapmaker.listeners;

import com.cytevo.advmapmaker.items.MapMakerLabelItem;

import java.util.ArrayList;

public interface MapMakerOnLabelListProviderListener {
  ArrayList<MapMakerLabelItem> getLabelList();
}
