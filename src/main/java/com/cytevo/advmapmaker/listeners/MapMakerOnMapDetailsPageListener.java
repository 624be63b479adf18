/*
 * Declares four no-argument callbacks, one per action on a map details page.
 */
package com.cytevo.advmapmaker.listeners;

public interface MapMakerOnMapDetailsPageListener {
  void openClicked();
  void sendUpdateClicked();
  void updateClicked();
  void downloadClicked();
}
