/*
 * Base type for strategies that map an album name to a storage directory.
 */
package com.cytevo.rpg.campaign.manager.util;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
