/*
 * Declares one callback that receives a clicked tool item and an event string.
 */
package com.cytevo.advmapmaker.listeners;

public interface MapMakerOnClickItemListener {
  void onClickItem(Object toolItem, String event);
}
